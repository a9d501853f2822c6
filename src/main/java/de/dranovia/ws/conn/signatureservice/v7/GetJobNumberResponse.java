package de.dranovia.ws.conn.signatureservice.v7;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;
 * Java-Klasse für anonymous complex type.
 *
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="JobNumber" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"jobNumber"})
@XmlRootElement(name = "GetJobNumberResponse")
public class GetJobNumberResponse {

    // The field is declared required, but the setter does not reject null. When marshalled, a null
    // jobNumber leaves out the JobNumber element, which the schema sequence expects exactly once.
    @XmlElement(name = "JobNumber", required = true)
    protected String jobNumber;

    /**
     * Ruft den Wert der jobNumber-Eigenschaft ab.
     *
     * @return possible object is {@link String }
     */
    public String getJobNumber() {
        return jobNumber;
    }

    /**
     * Legt den Wert der jobNumber-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     */
    public void setJobNumber(final String value) {
        this.jobNumber = value;
    }

}
