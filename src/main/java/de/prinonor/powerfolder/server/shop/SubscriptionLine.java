/*
 * Read-only view of one Stripe subscription item, together with its subscription, product and
 * customer, plus packet-based quantity rules. unitCount is the packet size, clamped to at least 1,
 * so every division and modulus below has a non-zero divisor. The static helpers do the
 * arithmetic: roundUpToMultiple gives the ceiling multiple, roundUp and toUnits derive the lower
 * and upper quantity bounds, and isValidQuantity combines them. The instance methods apply these
 * helpers to this line's unitCount and maxUnits. Price-based getters fall back to zero, EUR or
 * null when the item has no price.
 */
package de.prinonor.powerfolder.server.shop;

import com.stripe.model.Customer;
import com.stripe.model.Price;
import com.stripe.model.Product;
import com.stripe.model.Subscription;
import com.stripe.model.SubscriptionItem;

/**
 * Wraps one Stripe subscription item and exposes helpers for checking
 * quantities.
 */
public class SubscriptionLine {

    /** Multiplier of the packet size giving the upper quantity bound. */
    public static final int UNIT_SCALE = 100;

    private final Subscription subscription;
    private final SubscriptionItem item;
    private final Product product;
    private final Customer customer;
    private final int unitCount;
    private final int minUnits;
    private final int maxUnits;

    public SubscriptionLine(Subscription subscription, SubscriptionItem item,
        Product product, Customer customer, int unitCount, int minUnits,
        int maxUnits) {
        this.subscription = subscription;
        this.item = item;
        this.product = product;
        this.customer = customer;
        this.unitCount = Math.max(1, unitCount);
        this.minUnits = minUnits;
        this.maxUnits = maxUnits;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public String getItemId() {
        return item.getId();
    }

    public Product getProduct() {
        return product;
    }

    public String getProductName() {
        return product.getName();
    }

    /** Returns the Stripe price id. */
    public String getPriceId() {
        Price price = item.getPrice();
        return price != null ? price.getId() : null;
    }

    /** Returns the customer's credit, i.e. the negated negative balance. */
    public long getCredit() {
        Long balance = customer.getBalance();
        if (balance != null && balance < 0) {
            // A balance of -500 gives a credit of 500; zero, positive or missing balances give 0.
            return -balance;
        }
        return 0L;
    }

    public int getUnitCount() {
        return unitCount;
    }

    public int getItemQuantity() {
        // A missing item quantity counts as 1, so getTotalQuantity then equals unitCount.
        return item.getQuantity() != null ? item.getQuantity().intValue() : 1;
    }

    public int getTotalQuantity() {
        return unitCount * getItemQuantity();
    }

    public int getMinUnits() {
        return minUnits;
    }

    public int getMaxUnits() {
        return maxUnits;
    }

    public int getRoundedUnits() {
        // Packet size 5 with maxUnits 12 gives 15.
        return roundUp(unitCount, maxUnits);
    }

    public int getCapacity() {
        return toUnits(unitCount);
    }

    public boolean isWithinBounds(int quantity) {
        return isValidQuantity(quantity, unitCount, maxUnits);
    }

    /**
     * Returns the smallest multiple of {@code packetSize} that is greater or
     * equal to {@code maxUnits}.
     */
    public static int roundUp(int packetSize, int maxUnits) {
        return roundUpToMultiple(maxUnits, packetSize);
    }

    /**
     * Converts the packet size to the upper quantity bound, e.g. 2 -> 200.
     */
    public static int toUnits(int packetSize) {
        return Math.max(1, packetSize) * UNIT_SCALE;
    }

    /**
     * Checks that the quantity is a multiple of the packet size and lies
     * between the rounded-up {@code maxUnits} and {@link #toUnits(int)}.
     */
    public static boolean isValidQuantity(int quantity, int packetSize,
        int maxUnits) {
        // With packet size 5 and maxUnits 12, the lower bound is 15 and the upper bound 500. So 20
        // passes, 12 fails the modulus and 505 exceeds the upper bound.
        int step = Math.max(1, packetSize);
        int lowerBound = roundUp(step, maxUnits);
        return quantity % step == 0 && quantity >= lowerBound
            && quantity <= toUnits(step);
    }

    /**
     * Returns the smallest multiple of {@code multiple} that is greater or equal
     * to {@code value}, at least {@code multiple}.
     */
    public static int roundUpToMultiple(int value, int multiple) {
        int step = Math.max(1, multiple);
        // Integer ceiling division: value 250 with multiple 100 gives (250 + 99) / 100 = 3, so
        // 300. Value 0 gives count 0, which is raised to 1, so 100.
        int count = (value + step - 1) / step;
        return Math.max(1, count) * step;
    }

    /**
     * Returns the number of packets in the provided quantity.
     */
    public int periodsFor(int quantity) {
        // Integer division drops partial packets: 23 with a unitCount of 5 gives 4.
        return quantity / unitCount;
    }

    /** Returns the unit amount, or zero if none is set. */
    public long getUnitAmount() {
        Price price = item.getPrice();
        if (price != null && price.getUnitAmount() != null) {
            return price.getUnitAmount();
        }
        return 0L;
    }

    /**
     * Returns the cost for the quantity, counting whole packets only.
     */
    public long getCost(int quantity) {
        // With 23 units, a unitCount of 5 and a unit amount of 1000, only 4 packets are billed, so
        // the cost is 4000. With no price the cost is 0.
        return getUnitAmount() * periodsFor(quantity);
    }

    /** Returns {@code true} if the requested quantity exceeds the quantity currently in the subscription. */
    public boolean exceedsCapacity(int requestedQuantity) {
        return requestedQuantity > getTotalQuantity();
    }

    /** Returns the Stripe currency in upper case, EUR if none is set. */
    public String getCurrency() {
        Price price = item.getPrice();
        // Stripe currency codes are upper-cased here, so eur becomes EUR.
        if (price != null && price.getCurrency() != null) {
            return price.getCurrency().toUpperCase();
        }
        return "EUR";
    }

    /** Returns the Stripe recurring interval (i.e. month or year) */
    public String getInterval2() {
        Price price = item.getPrice();
        if (price != null && price.getRecurring() != null) {
            return price.getRecurring().getInterval();
        }
        return null;
    }

    public Long getPeriodEnd() {
        return item.getCurrentPeriodEnd();
    }

    /** Returns {@code true} if subscription is set to cancel at period end. */
    public boolean isCancelAtPeriodEnd() {
        // Null-safe: a missing flag counts as not cancelling.
        return Boolean.TRUE.equals(subscription.getCancelAtPeriodEnd());
    }

}
