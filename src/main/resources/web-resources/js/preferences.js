/* Settings page: sends the changed settings as {section: {key: text}} (a choice as its name, as
   the page shows it; a setting of no section under "settings") with the form's action, saveBy and
   CSRF token to the form's address (read as its attribute: the field named action hides the
   property), then shows the page again, or the refusal. */
(function () {
    var form = document.getElementById('preferences');
    if (!form) {
        return;
    }
    form.addEventListener('submit', function (event) {
        event.preventDefault();
        var changed = {};
        form.querySelectorAll('input[id^="pref_"]').forEach(function (input) {
            if (input.value !== input.defaultValue) {
                var section = input.dataset.section || 'settings';
                changed[section] = changed[section] || {};
                changed[section][input.name] = input.value;
            }
        });
        var params = new URLSearchParams();
        ['CSRFToken', 'action', 'saveBy'].forEach(function (name) {
            if (form.elements[name]) {
                params.set(name, form.elements[name].value);
            }
        });
        params.set('data', JSON.stringify(changed));
        fetch(form.getAttribute('action'),
            {method: 'POST', credentials: 'same-origin', body: params})
            .then(function (response) {
                if (response.ok) {
                    window.location.reload();
                    return;
                }
                return response.json().then(function (json) {
                    var message = document.getElementById('prefMessage');
                    message.textContent = json.message;
                    message.hidden = false;
                });
            });
    });
})();
