package de.zentarel.ticonnector.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

/**
 * The detail of a SOAP fault, holding the connector's error:
 * <pre>
 * &lt;detail&gt;
 *   &lt;GERROR:Error&gt;...&lt;/GERROR:Error&gt;
 * &lt;/detail&gt;
 * </pre>
 */
@XmlRootElement(name = "detail")
public class Detail {
    @XmlElement(name = "Error", namespace = "http://ws.dranovia.de/tel/error/v2.0")
    private de.dranovia.ws.tel.error.v2.Error error;

    public @Nullable de.dranovia.ws.tel.error.v2.Error getError() {
        return error;
    }
}
