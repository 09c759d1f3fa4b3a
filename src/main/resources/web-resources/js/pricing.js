/* Plans: fills the plan table from the pricing API; a checkout button starts a Checkout session
   and follows the link the API answers (the payment page, or the registration for a free plan). */
(function () {
    var table = document.getElementById('pricing');
    if (!table) {
        return;
    }
    function post(params) {
        params.CSRFToken = table.dataset.csrf;
        return fetch(table.dataset.api, {
            method: 'POST', credentials: 'same-origin',
            headers: {'Content-Type': 'application/x-www-form-urlencoded'},
            body: new URLSearchParams(params)
        }).then(function (response) {
            if (!response.ok) {
                throw new Error(response.status);
            }
            return response.json();
        });
    }
    function failed() {
        document.getElementById('pricingMessage').hidden = false;
    }
    function priceCell(price, plan) {
        var cell = document.createElement('td');
        if (!price || !price.priceId) {
            return cell;
        }
        cell.textContent = price.price.toFixed(2) + ' ' + price.currency + ' ';
        var button = document.createElement('button');
        button.type = 'button';
        button.textContent = table.dataset.buy;
        button.disabled = plan.isDisabled || plan.isCurrentPlan;
        button.addEventListener('click', function () {
            post({action: 'createCheckout', priceId: price.priceId}).then(function (json) {
                window.location = json.sessionUrl || json.redirectUrl;
            }).catch(failed);
        });
        cell.appendChild(button);
        return cell;
    }
    post({action: 'getAll'}).then(function (json) {
        var body = table.querySelector('tbody');
        json.ResultSet.Result.forEach(function (plan) {
            var row = document.createElement('tr');
            var name = document.createElement('th');
            name.textContent = plan.name + (plan.isCurrentPlan ? ' (' + table.dataset.current + ')' : '');
            row.appendChild(name);
            row.appendChild(priceCell(plan.monthly, plan));
            row.appendChild(priceCell(plan.yearly, plan));
            body.appendChild(row);
        });
    }).catch(failed);
})();
