/*
 * Maps the SOAP 1.1 Envelope of a GetCards answer for JAXB: the Body element in the envelope
 * namespace is unmarshalled into body, which getBody returns through the generic Envelope
 * interface.
 */
package de.zentarel.ticonnector.model;

import de.zentarel.ticonnector.model.generic.Envelope;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "Envelope", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
public class GetCardsResponeEnvelope implements Envelope<GetCardsResponeBody> {
    @XmlElement(name = "Body", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
    private GetCardsResponeBody body;

    @Override
    public @NotNull GetCardsResponeBody getBody() {
        return body;
    }
}
