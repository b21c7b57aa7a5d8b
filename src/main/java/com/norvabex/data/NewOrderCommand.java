package com.norvabex.data;

/**
 * The device order being put together, handed from screen to screen: the accounts the last search found and
 * the order the account screen started.
 */
public class NewOrderCommand {
    private static NewOrderCommand onDemandNewOrderCommand;
    private static Account[] account;

    public Boolean isPostpaid;
    public Boolean isNewAccount;
    public ContractCommand contract;

    /** The order's contract. */
    public static class ContractCommand {
    }

    /** Where the order is placed. */
    public static class LocationCoordinates {
    }

    public static void setOnDemandNewOrderCommand(NewOrderCommand newOrderCommand) {
        onDemandNewOrderCommand = newOrderCommand;
    }

    public static void setAccount(Account[] accounts) {
        account = accounts;
    }
}
