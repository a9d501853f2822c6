/*
 * Maps the SOAP Body returned by the event service's GetCards call. JAXB fills either the response
 * field or the fault field from the matching child element, and the two Optional getters let a
 * caller tell a GetCardsResponse from a Fault without null checks.
 */
package de.zentarel.ticonnector.model;

import de.dranovia.ws.conn.eventservice.v7.GetCardsResponse;
import de.zentarel.ticonnector.model.generic.Body;

import java.util.Optional;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "Body", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
public class GetCardsResponeBody implements Body<GetCardsResponse> {
    @XmlElement(name = "GetCardsResponse", namespace = "http://ws.dranovia.de/conn/EventService/v7.2")
    private GetCardsResponse response;

    @Override
    @NotNull
    public Optional<GetCardsResponse> getResponse() {
        return Optional.ofNullable(response);
    }

    /**
     * Empty when the Body holds no Fault element in the SOAP envelope namespace.
     */
    @Override
    public @NotNull Optional<Fault> getFault() {
        return Optional.ofNullable(fault);
    }

    @XmlElement(name = "Fault", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
    public Fault fault;
}
