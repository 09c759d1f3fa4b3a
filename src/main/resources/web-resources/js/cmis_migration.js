/* CMIS migration dashboard: starts the migration (of the sites named, else of every site),
   cancels it and shows its status, read again while it runs, through the CMIS migration API; a
   refusal shows the API's message. */
(function () {
    var box = document.getElementById('cmisMigration');
    if (!box) {
        return;
    }
    var status = document.getElementById('cmisStatus');
    var timer;
    function post(params) {
        var body = new URLSearchParams(params);
        body.set('CSRFToken', box.dataset.csrf);
        return fetch(box.dataset.api, {
            method: 'POST', credentials: 'same-origin',
            headers: {'Content-Type': 'application/x-www-form-urlencoded'},
            body: body
        }).then(function (response) {
            return response.json().then(function (json) {
                if (!response.ok) {
                    throw json;
                }
                return json;
            });
        });
    }
    function show(job) {
        var text = job.status + ', ' + new Date(job.startedAt).toLocaleString()
            + (job.finishedAt ? ' - ' + new Date(job.finishedAt).toLocaleString() : '');
        Object.keys(job.stats).forEach(function (site) {
            var counters = job.stats[site];
            text += '\n' + site + ': ' + Object.keys(counters).map(function (counter) {
                return counter + ' ' + counters[counter];
            }).join(', ');
        });
        job.events.forEach(function (event) {
            text += '\n' + new Date(event.time).toLocaleTimeString() + ' ' + (event.site || '')
                + ' ' + event.message;
        });
        status.textContent = text;
        clearTimeout(timer);
        if (job.status === 'RUNNING') {
            timer = setTimeout(load, 2000);
        }
    }
    function refused(json) {
        status.textContent = json.message;
    }
    function load() {
        post({action: 'status'}).then(show).catch(refused);
    }
    document.getElementById('cmisStart').addEventListener('click', function () {
        var params = new URLSearchParams({action: 'start'});
        document.getElementById('cmisSites').value.split(/[\s,]+/).filter(Boolean)
            .forEach(function (site) {
                params.append('site', site);
            });
        post(params).then(show).catch(refused);
    });
    document.getElementById('cmisCancel').addEventListener('click', function () {
        post({action: 'cancel'}).then(show).catch(refused);
    });
    load();
})();
