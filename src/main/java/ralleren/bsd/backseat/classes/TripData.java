/*
 * Mutable holder for one trip: identifiers, passenger and route text, fare amounts, tip rules,
 * card details from the reader and transaction ids. Every field has a default. Each setter stores
 * its argument as given, with no check of range, format or null, so callers must keep the value
 * rules themselves. Money amounts are doubles in currency units, and statuses and ids are strings.
 * Comparing getConfirmationNumber with "-1" tells a new object with no trip apart from a received
 * trip.
 */
package ralleren.bsd.backseat.classes;

/**
 * The current trip as the front seat sent it, plus its payment state. A new object holds the
 * "no trip" defaults.
 */
public class TripData {

    // Trip confirmation number; "-1" while there is no trip.
    private String confirmationNumber = "-1";
    /**
     * The service id also starts at "-1", matching the no-trip confirmation number.
     */
    private String serviceID = "-1";
    // "0" unpaid, "1" pre-authorised, "2" paid.
    private String tripPayStatus = "0";
    /**
     * Payment method, passenger name, drop-off address and distance are free text and all empty by
     * default. Distance is a string, not a number.
     */
    private String paymentMethod = "";
    private String personName = "";
    private String dropOffAddress = "";
    private String distance = "";
    /**
     * Money fields start at 0.0. Because they are doubles, they can carry binary noise such as
     * 4.6899999..., so the caller must round them for whole-cent display.
     */
    private double currentFare = 0.0;
    private double currentExtra = 0.0;
    private double currentTip = 0.0;
    private double total = 0.0;
    private double paidAmount = 0.0;
    /**
     * Minimum and fixed price start at 0.0 and are only stored here; no getter applies them.
     */
    private double minPrice = 0.0;
    private double fixedPrice = 0.0;
    private double prePaySaleAmount = 0.0;
    private double preAuthAmount = 0.0;
    private double cardBalance = 0.0;
    // Card surcharge in percent of the amount charged.
    private double paymentSurcharge = 0.0;
    // Highest tip: percent of the fare when MaxTipInPercentage, else an amount.
    private double maxTip = 100.0;
    /**
     * With the defaults, maxTip 100.0 and this flag true, the highest tip is 100 percent of the
     * fare, so a 20.00 fare allows 20.00. With the flag false, the same 100.0 means an amount of
     * 100.00.
     */
    private boolean maxTipInPercentage = true;
    private boolean tipApplicable = true;
    private boolean signatureRequired = false;
    // Speak fare, extras and tip changes.
    private boolean announcementON = false;
    // Tip button chosen: tip1/tip2/tip3 text, "Other" or "".
    private String tipState = "";
    /**
     * Card and transaction fields start empty and are filled only by setters, so an empty string
     * means no value has been stored yet.
     */
    private String cardType = "";
    private String cardNumber = "";
    private String cardExpiry = "";
    private String authCode = "";
    private String cachedTransactionId = "";
    private String cacheCreditRefundableTransactionId = "";
    private String finalSaleResponse = "";

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public String getTripPayStatus() {
        return tripPayStatus;
    }

    /**
     * Any string is accepted; the status codes in the field comment are not enforced here.
     */
    public void setTripPayStatus(String tripPayStatus) {
        this.tripPayStatus = tripPayStatus;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getDropOffAddress() {
        return dropOffAddress;
    }

    public void setDropOffAddress(String dropOffAddress) {
        this.dropOffAddress = dropOffAddress;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public double getCurrentFare() {
        return currentFare;
    }

    public void setCurrentFare(double currentFare) {
        this.currentFare = currentFare;
    }

    public double getCurrentExtra() {
        return currentExtra;
    }

    public void setCurrentExtra(double currentExtra) {
        this.currentExtra = currentExtra;
    }

    public double getCurrentTip() {
        return currentTip;
    }

    /**
     * Stores the tip unchecked; nothing here limits it to maxTip.
     */
    public void setCurrentTip(double currentTip) {
        this.currentTip = currentTip;
    }

    public double getTotal() {
        return total;
    }

    /**
     * The total is stored, not derived. Setting the fare, extra or tip leaves it unchanged, so
     * callers must set it again after changing any of them.
     */
    public void setTotal(double total) {
        this.total = total;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public double getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(double minPrice) {
        this.minPrice = minPrice;
    }

    public double getFixedPrice() {
        return fixedPrice;
    }

    public void setFixedPrice(double fixedPrice) {
        this.fixedPrice = fixedPrice;
    }

    public double getPrePaySaleAmount() {
        return prePaySaleAmount;
    }

    public void setPrePaySaleAmount(double prePaySaleAmount) {
        this.prePaySaleAmount = prePaySaleAmount;
    }

    public double getPreAuthAmount() {
        return preAuthAmount;
    }

    /**
     * Stored separately from prePaySaleAmount and paidAmount; setting one of the three does not
     * update the others.
     */
    public void setPreAuthAmount(double preAuthAmount) {
        this.preAuthAmount = preAuthAmount;
    }

    public double getCardBalance() {
        return cardBalance;
    }

    public void setCardBalance(double cardBalance) {
        this.cardBalance = cardBalance;
    }

    public double getPaymentSurcharge() {
        return paymentSurcharge;
    }

    public void setPaymentSurcharge(double paymentSurcharge) {
        this.paymentSurcharge = paymentSurcharge;
    }

    public double getMaxTip() {
        return maxTip;
    }

    /**
     * Read together with maxTipInPercentage; changing one without the other changes what the
     * number means.
     */
    public void setMaxTip(double maxTip) {
        this.maxTip = maxTip;
    }

    public boolean isMaxTipInPercentage() {
        return maxTipInPercentage;
    }

    public void setMaxTipInPercentage(boolean maxTipInPercentage) {
        this.maxTipInPercentage = maxTipInPercentage;
    }

    public boolean isTipApplicable() {
        return tipApplicable;
    }

    public void setTipApplicable(boolean tipApplicable) {
        this.tipApplicable = tipApplicable;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }

    public boolean isAnnouncementON() {
        return announcementON;
    }

    public void setAnnouncementON(boolean announcementON) {
        this.announcementON = announcementON;
    }

    public String getTipState() {
        return tipState;
    }

    public void setTipState(String tipState) {
        this.tipState = tipState;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardExpiry() {
        return cardExpiry;
    }

    public void setCardExpiry(String cardExpiry) {
        this.cardExpiry = cardExpiry;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getCachedTransactionId() {
        return cachedTransactionId;
    }

    public void setCachedTransactionId(String cachedTransactionId) {
        this.cachedTransactionId = cachedTransactionId;
    }

    public String getCacheCreditRefundableTransactionId() {
        return cacheCreditRefundableTransactionId;
    }

    public void setCacheCreditRefundableTransactionId(String cacheCreditRefundableTransactionId) {
        this.cacheCreditRefundableTransactionId = cacheCreditRefundableTransactionId;
    }

    public String getFinalSaleResponse() {
        return finalSaleResponse;
    }

    /**
     * Holds the raw text as given; the empty default means no final sale response has been stored.
     */
    public void setFinalSaleResponse(String finalSaleResponse) {
        this.finalSaleResponse = finalSaleResponse;
    }
}
