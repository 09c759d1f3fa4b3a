/* My account: sets up two-factor login. The server hands out a new key with its recovery phrase;
   a code of the authenticator app then switches it on. */
(function () {
    var box = document.getElementById('mfaSetup');
    if (!box) {
        return;
    }
    var setup;
    function post(params) {
        params.CSRFToken = box.dataset.csrf;
        return fetch(box.dataset.api, {
            method: 'POST', credentials: 'same-origin',
            headers: {'Content-Type': 'application/x-www-form-urlencoded'},
            body: new URLSearchParams(params)
        });
    }
    document.getElementById('mfaStart').addEventListener('click', function () {
        post({action: 'setup2fa'}).then(function (response) {
            return response.json();
        }).then(function (json) {
            setup = json;
            document.getElementById('mfaSecret').textContent = json.secret;
            document.getElementById('mfaLink').href = json.OtpAuthUrl;
            document.getElementById('mfaPhrase').textContent = json.recoveryPhrase;
            document.getElementById('mfaSteps').hidden = false;
        });
    });
    document.getElementById('mfaConfirm').addEventListener('click', function () {
        post({
            action: 'toggle2fa', tfaEnabled: 'true', secret: setup.secret,
            encodedRecoveryPhrase: setup.encodedRecoveryPhrase,
            totp: document.getElementById('mfaCode').value.trim()
        }).then(function (response) {
            if (response.ok) {
                window.location = '/myaccount';
                return;
            }
            var message = document.getElementById('mfaMessage');
            message.textContent = box.dataset.failed;
            message.hidden = false;
        });
    });
})();
