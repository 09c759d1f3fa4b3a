/* One account's editor: stores the first name, surname and email addresses through the accounts
   API (store) and shows the page again, or deletes the account (delete) and goes back to the
   list; a refusal shows the API's message. */
(function () {
    var form = document.getElementById('accountEditor');
    if (!form) {
        return;
    }
    function post(params, done) {
        params.CSRFToken = form.dataset.csrf;
        params.id = form.dataset.id;
        fetch(form.dataset.api, {
            method: 'POST', credentials: 'same-origin',
            headers: {'Content-Type': 'application/x-www-form-urlencoded'},
            body: new URLSearchParams(params)
        }).then(function (response) {
            if (response.ok) {
                done();
                return;
            }
            return response.json().then(function (json) {
                var message = document.getElementById('accountMessage');
                message.textContent = json.message;
                message.hidden = false;
            });
        });
    }
    form.addEventListener('submit', function (event) {
        event.preventDefault();
        var params = {
            action: 'store',
            firstname: document.getElementById('firstname').value.trim(),
            surname: document.getElementById('surname').value.trim(),
            emails: document.getElementById('emails').value
        };
        // Stored again as it is: store moves an account without it into the caller's organization.
        if (form.dataset.organization) {
            params.organizationID = form.dataset.organization;
        }
        post(params, function () {
            window.location.reload();
        });
    });
    document.getElementById('accountDelete').addEventListener('click', function () {
        if (window.confirm(form.dataset.confirm)) {
            post({action: 'delete'}, function () {
                window.location = '/admin/account';
            });
        }
    });
})();
