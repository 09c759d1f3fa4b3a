/* Login page: shows the message a redirect put into ?error= and opens the recovery form. */
(function () {
    var error = new URLSearchParams(window.location.search).get('error');
    var box = document.getElementById('loginError');
    if (error && box) {
        box.textContent = error;
        box.hidden = false;
    }
    var link = document.getElementById('recoverLink');
    var form = document.getElementById('recoverForm');
    if (link && form) {
        link.addEventListener('click', function (event) {
            event.preventDefault();
            form.hidden = !form.hidden;
        });
    }
})();
