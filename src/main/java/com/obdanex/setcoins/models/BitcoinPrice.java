package com.obdanex.setcoins.models;

/**
 * One day's close price from the price history.
 */
public class BitcoinPrice {
    private String date;
    private double price;

    public BitcoinPrice(String date, double price) {
        this.date = date;
        this.price = price;
    }

    public String getDate() {
        return date;
    }

    public double getPrice() {
        return price;
    }
}
