/*
 * Maps the SOAP Body of a card service PIN verification reply. The child element is named
 * VerifyPinResponse but is bound to the PinResponseType class. A Fault child fills the fault field
 * instead, and both getters return empty Optionals for absent children.
 */
package de.zentarel.ticonnector.model;

import de.dranovia.ws.conn.cardservicecommon.v2.PinResponseType;
import de.zentarel.ticonnector.model.generic.Body;

import java.util.Optional;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "Body", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
public class PinResponseTypeBody implements Body<PinResponseType> {

    /**
     * The element name, not the Java type, decides the match, so a Body carrying a differently
     * named PIN element leaves this null.
     */
    @XmlElement(name = "VerifyPinResponse", namespace ="http://ws.dranovia.de/conn/CardService/v8.1")
    private PinResponseType response;

    @Override
    @NotNull
    public Optional<PinResponseType> getResponse() {
        return Optional.ofNullable(response);
    }

    @Override
    public @NotNull Optional<Fault> getFault() {
        return Optional.ofNullable(fault);
    }

    @XmlElement(name = "Fault", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
    public Fault fault;
}
