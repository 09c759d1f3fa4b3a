/* Organizations: lists the organizations of the organizations API, each with its name to rename
   and a delete button, and creates one by name; a refusal shows the API's message. */
(function () {
    var box = document.getElementById('organizations');
    if (!box) {
        return;
    }
    var message = document.getElementById('organizationsMessage');
    function post(params) {
        params.CSRFToken = box.dataset.csrf;
        return fetch(box.dataset.api, {
            method: 'POST', credentials: 'same-origin',
            headers: {'Content-Type': 'application/x-www-form-urlencoded'},
            body: new URLSearchParams(params)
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
        });
    }
    function show(json) {
        message.textContent = json.message;
        message.hidden = !json.message;
    }
    function button(text, onClick) {
        var b = document.createElement('button');
        b.type = 'button';
        b.textContent = text;
        b.addEventListener('click', onClick);
        return b;
    }
    function change(params) {
        post(params).then(function (json) {
            show(json);
            load();
        }).catch(show);
    }
    function load() {
        post({action: 'getAll'}).then(function (json) {
            var body = box.querySelector('tbody');
            body.textContent = '';
            (json.ResultSet ? json.ResultSet.Result : []).forEach(function (organization) {
                var row = document.createElement('tr');
                var cell = document.createElement('td');
                var name = document.createElement('input');
                name.value = organization.name;
                name.setAttribute('aria-label', organization.name);
                cell.appendChild(name);
                row.appendChild(cell);
                cell = document.createElement('td');
                cell.appendChild(button(box.dataset.rename, function () {
                    change({action: 'rename', id: organization.ID, name: name.value});
                }));
                cell.appendChild(button(box.dataset.delete, function () {
                    if (window.confirm(box.dataset.confirm)) {
                        change({action: 'delete', id: organization.ID});
                    }
                }));
                row.appendChild(cell);
                body.appendChild(row);
            });
        }).catch(show);
    }
    document.getElementById('organizationCreate').addEventListener('submit', function (event) {
        event.preventDefault();
        change({action: 'store', name: document.getElementById('organizationName').value});
    });
    load();
})();
