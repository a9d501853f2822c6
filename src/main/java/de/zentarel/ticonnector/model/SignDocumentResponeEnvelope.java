/*
 * Maps the SOAP 1.1 Envelope of a SignDocument answer for JAXB: the Body element in the envelope
 * namespace is unmarshalled into body, which getBody returns through the generic Envelope
 * interface.
 */
package de.zentarel.ticonnector.model;

import de.zentarel.ticonnector.model.generic.Envelope;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "Envelope", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
public class SignDocumentResponeEnvelope implements Envelope<SignDocumentResponeBody> {
    @XmlElement(name = "Body", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
    private SignDocumentResponeBody body;

    @Override
    public @NotNull SignDocumentResponeBody getBody() {
        return body;
    }
}
