/*
 * Holds one customer's totals for the aging report: a name, a current balance and one amount per
 * aging period, with the period array sized by the caller.
 */
package unnamed;

public class CustomerAgingBucket {

    public String customerName;
    public double currentBalance;
    public double[] periodAmounts;
    final InvoiceAgingSummaryServlet owner;

    public CustomerAgingBucket(InvoiceAgingSummaryServlet owner, int periodCount) {
        this.owner = owner;
        this.customerName = null;
        this.currentBalance = 0;
        this.periodAmounts = null;
        this.periodAmounts = new double[periodCount];

    }
}
