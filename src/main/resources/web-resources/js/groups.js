/* Groups: lists the groups of the account by name from the accounts API (getGroups); a refusal
   shows the API's message. */
(function () {
    var box = document.getElementById('groups');
    if (!box) {
        return;
    }
    fetch(box.dataset.api, {
        method: 'POST', credentials: 'same-origin',
        headers: {'Content-Type': 'application/x-www-form-urlencoded'},
        body: new URLSearchParams({action: 'getGroups', CSRFToken: box.dataset.csrf})
    }).then(function (response) {
        if (response.status === 204) {
            return {};
        }
        return response.json().then(function (json) {
            if (!response.ok) {
                throw json;
            }
            return json;
        });
    }).then(function (json) {
        var list = box.querySelector('ul');
        (json.ResultSet ? json.ResultSet.Result : []).forEach(function (group) {
            var item = document.createElement('li');
            item.textContent = group.name;
            list.appendChild(item);
        });
    }).catch(function (json) {
        var message = document.getElementById('groupsMessage');
        message.textContent = json.message;
        message.hidden = false;
    });
})();
