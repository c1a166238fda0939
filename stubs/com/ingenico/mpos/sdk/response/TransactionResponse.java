// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.response;

import com.ingenico.mpos.sdk.constants.CardType;
import com.ingenico.mpos.sdk.constants.POSEntryMode;
import com.ingenico.mpos.sdk.constants.TransactionResponseCode;
import com.ingenico.mpos.sdk.data.Amount;

/**
 * The outcome of a sale, auth or auth complete. Amounts are in cents except the available balance,
 * which is in currency units. Ids are null when the transaction never reached the gateway; card
 * fields are empty when no card was read.
 */
public class TransactionResponse {
    /**
     * The gateway's response message, e.g. "APPROVED" or the reason of a decline.
     */
    public String f;
    private final Integer responseCode;
    private final TransactionResponseCode transactionResponseCode;
    private final String transactionId;
    private final String clientTransactionId;
    private final POSEntryMode posEntryMode;
    private final String redactedCardNumber;
    private final CardType cardType;
    private final String cardExpirationDate;
    private final String authCode;
    private final Integer authorizedAmount;
    private final Amount submittedAmount;
    private final Double availableBalance;

    public TransactionResponse(Integer responseCode, TransactionResponseCode transactionResponseCode, String message, String transactionId, String clientTransactionId, POSEntryMode posEntryMode, String redactedCardNumber, CardType cardType, String cardExpirationDate, String authCode, Integer authorizedAmount, Amount submittedAmount, Double availableBalance) {
        this.responseCode = responseCode;
        this.transactionResponseCode = transactionResponseCode;
        this.f = message;
        this.transactionId = transactionId;
        this.clientTransactionId = clientTransactionId;
        this.posEntryMode = posEntryMode;
        this.redactedCardNumber = redactedCardNumber;
        this.cardType = cardType;
        this.cardExpirationDate = cardExpirationDate;
        this.authCode = authCode;
        this.authorizedAmount = authorizedAmount;
        this.submittedAmount = submittedAmount;
        this.availableBalance = availableBalance;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public TransactionResponseCode getTransactionResponseCode() {
        return transactionResponseCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getClientTransactionId() {
        return clientTransactionId;
    }

    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    public CardType getCardType() {
        return cardType;
    }

    public String getCardExpirationDate() {
        return cardExpirationDate;
    }

    public String getAuthCode() {
        return authCode;
    }

    public Integer getAuthorizedAmount() {
        return authorizedAmount;
    }

    public Amount getSubmittedAmount() {
        return submittedAmount;
    }

    public Double getAvailableBalance() {
        return availableBalance;
    }

    @Override
    public String toString() {
        return "TransactionResponse{responseCode=" + responseCode + ", transactionResponseCode=" + transactionResponseCode + ", message=" + f
                + ", transactionId=" + transactionId + ", clientTransactionId=" + clientTransactionId + ", posEntryMode=" + posEntryMode
                + ", card=" + cardType + " " + redactedCardNumber + " exp " + cardExpirationDate + ", authCode=" + authCode
                + ", authorizedAmount=" + authorizedAmount + ", submittedAmount=" + submittedAmount + ", availableBalance=" + availableBalance + "}";
    }
}
