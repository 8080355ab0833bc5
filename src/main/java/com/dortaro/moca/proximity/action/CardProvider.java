package com.dortaro.moca.proximity.action;

/**
 * Wallet app a card (pass) is meant for.
 */
public enum CardProvider {
    GoogleWallet,
    ApplePassbook
}
