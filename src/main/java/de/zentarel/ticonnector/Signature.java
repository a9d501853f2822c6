/*
 * Holds a signature stream together with the type of card that produced it, both fixed once by the
 * constructor.
 */
package de.zentarel.ticonnector;

import de.dranovia.ws.conn.cardservicecommon.v2.CardTypeType;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class Signature {
    @NotNull
    private final InputStream signature;

    @NotNull
    private final CardTypeType cardType;

    public Signature(@NotNull InputStream signature, @NotNull CardTypeType cardType) {
        this.signature = signature;
        this.cardType = cardType;
    }


    /**
     * Returns the same stream on every call, so bytes read by one caller are no longer there for
     * the next.
     */
    @NotNull
    public InputStream getSignature() {
        return signature;
    }

    @NotNull
    public CardTypeType getCardType() {
        return cardType;
    }
}
