/*
 * Maps the SOAP Body of the certificate service's ReadCardCertificate reply through JAXB into
 * either a ReadCardCertificateResponse or a Fault, each kept as a nullable field. getResponse and
 * getFault turn these into Optionals, so a Body with neither child gives two empty results.
 */
package de.zentarel.ticonnector.model;

import de.dranovia.ws.conn.certificateservice.v6.ReadCardCertificateResponse;
import de.zentarel.ticonnector.model.generic.Body;

import java.util.Optional;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "Body", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
public class ReadCardCertificateResponseBody implements Body<ReadCardCertificateResponse> {
    /**
     * Matched in the v6.0 certificate service namespace, unlike the envelope-namespace Fault
     * below.
     */
    @XmlElement(name = "ReadCardCertificateResponse", namespace = "http://ws.dranovia.de/conn/CertificateService/v6.0")
    private ReadCardCertificateResponse response;

    @Override
    @NotNull
    public Optional<ReadCardCertificateResponse> getResponse() {
        return Optional.ofNullable(response);
    }

    @Override
    public @NotNull Optional<Fault> getFault() {
        return Optional.ofNullable(fault);
    }

    @XmlElement(name = "Fault", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
    public Fault fault;
}
