/*
 * Maps the SOAP Body returned by the signature service's SignDocument call. JAXB binds the
 * SignDocumentResponse child and any SOAP Fault child into separate fields, and the two getters
 * expose them as Optionals that are empty whenever the matching element was absent.
 */
package de.zentarel.ticonnector.model;

import de.dranovia.ws.conn.signatureservice.v7.SignDocumentResponse;
import de.zentarel.ticonnector.model.generic.Body;

import java.util.Optional;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "Body", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
public class SignDocumentResponeBody implements Body<SignDocumentResponse> {
    @XmlElement(name = "SignDocumentResponse", namespace = "http://ws.dranovia.de/conn/SignatureService/v7.4")
    private SignDocumentResponse response;

    @Override
    public @NotNull Optional<SignDocumentResponse> getResponse() {
        return Optional.ofNullable(response);
    }

    @Override
    public @NotNull Optional<Fault> getFault() {
        return Optional.ofNullable(fault);
    }

    /**
     * Public, unlike response, so it can be read or set directly as well as through getFault.
     */
    @XmlElement(name = "Fault", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
    public Fault fault;
}
