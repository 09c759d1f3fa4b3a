/* Document editor page: opens a WOPI editor by posting the access token into the frame, or
   loads the ONLYOFFICE editor API of the document server and configures it for the session. The
   configuration is signed by the server (action signConfig) when the document server expects
   signed requests. */
(function () {
    var wopi = document.getElementById('wopiForm');
    if (wopi) {
        wopi.submit();
        return;
    }
    var data = document.getElementById('editorData');
    if (!data) {
        return;
    }
    var d = data.dataset;
    var types = { word: ['doc', 'docx', 'odt', 'rtf', 'txt'], cell: ['xls', 'xlsx', 'ods', 'csv'],
        slide: ['ppt', 'pptx', 'odp'] };
    var ext = (d.fileExt || '').toLowerCase();
    var documentType = 'word';
    Object.keys(types).forEach(function (type) {
        if (types[type].indexOf(ext) >= 0) {
            documentType = type;
        }
    });
    var current = d.currentVersion ? JSON.parse(d.currentVersion) : {};
    var query = d.token ? '&Token=' + encodeURIComponent(d.token) : '';
    var config = {
        documentType: documentType,
        document: {
            fileType: ext,
            key: d.sessionId + (current.version !== undefined ? '-' + current.version : ''),
            title: d.fileName,
            url: d.backendUrl + '?action=download' + query,
            permissions: { edit: d.edit === 'true', download: d.download !== 'false' }
        },
        editorConfig: {
            callbackUrl: d.backendUrl + '?action=save' + query,
            mode: d.edit === 'true' ? 'edit' : 'view',
            user: { id: d.userId, name: d.userName, image: d.userImage || undefined }
        }
    };
    function post(action, body, contentType) {
        var headers = { 'Content-Type': contentType || 'application/json' };
        if (d.csrfToken) {
            headers['X-CSRFToken'] = d.csrfToken;
        }
        if (d.federatedToken) {
            headers.Token = d.federatedToken;
        }
        return fetch(d.backendUrl + '?action=' + action + query, {
            method: 'POST', credentials: 'same-origin', headers: headers, body: body
        });
    }
    function open(token) {
        if (token) {
            config.token = token;
        }
        new window.DocsAPI.DocEditor('editor', config);
        if (d.sessionTimeout) {
            setInterval(function () { post('touch', '{}'); },
                Math.max(30000, parseInt(d.sessionTimeout, 10) / 2));
        }
    }
    var script = document.createElement('script');
    script.src = d.ooUrl.replace(/\/$/, '') + '/web-apps/apps/api/documents/api.js';
    script.onload = function () {
        post('signConfig', new URLSearchParams({ configJson: JSON.stringify(config) }).toString(),
            'application/x-www-form-urlencoded').then(function (response) {
            return response.ok ? response.json() : {};
        }).then(function (json) {
            open(json && json.token);
        }, function () {
            open(null);
        });
    };
    document.head.appendChild(script);
})();
