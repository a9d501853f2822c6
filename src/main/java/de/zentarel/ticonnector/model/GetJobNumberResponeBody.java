/*
 * Maps the SOAP Body of the signature service's GetJobNumber reply. The private response field is
 * reached only through getResponse, while fault is public. Each getter wraps its field in an
 * Optional that is empty when JAXB found no such child.
 */
package de.zentarel.ticonnector.model;

import de.dranovia.ws.conn.signatureservice.v7.GetJobNumberResponse;
import de.zentarel.ticonnector.model.generic.Body;

import java.util.Optional;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "Body", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
public class GetJobNumberResponeBody implements Body<GetJobNumberResponse> {
    /**
     * Bound only to this element name in the v7.4 signature service namespace.
     */
    @XmlElement(name = "GetJobNumberResponse", namespace = "http://ws.dranovia.de/conn/SignatureService/v7.4")
    private GetJobNumberResponse response;

    @Override
    @NotNull
    public Optional<GetJobNumberResponse> getResponse() {
        return Optional.ofNullable(response);
    }

    @Override
    public @NotNull Optional<Fault> getFault() {
        return Optional.ofNullable(fault);
    }

    @XmlElement(name = "Fault", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
    public Fault fault;
}
