/*
 * Holds one transaction's values as plain strings behind getters and setters, with no parsing,
 * checking or formatting, so each field keeps exactly the text the parser set and stays null until
 * its setter is called.
 */
package com.galridex.reader.entities;

/**
 * One sales transaction as TransactionsFragment parses it from the server and
 * TransactionsAdapter shows it.
 */
public class TransactionEntity {
    /**
     * Kept as text, not a number: totals or comparisons must parse it first, and its format is
     * whatever the server sent.
     */
    private String amount;
    private String channel;
    private String date;
    private String status;
    private String userName;
    private String userPhone;
    private String txnId;
    private String orderId;
    /**
     * All of the transaction's items in one string; any splitting into single items is left to
     * whoever reads this value.
     */
    private String items;
    /**
     * Passed on as given; an empty or null value is not replaced with anything here.
     */
    private String profilePicUrl;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }
}
