package de.dranovia.ws.conn.serviceinformation.v2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;
 * Java-Klasse für ServiceType complex type.
 *
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 *
 * <pre>
 * &lt;complexType name="ServiceType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Abstract" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="Versions" type="{http://ws.dranovia.de/conn/ServiceInformation/v2.0}VersionsType"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="Name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceType", propOrder = {"_abstract", "versions"})
public class ServiceType {

    // The field is named _abstract because abstract is a Java keyword. propOrder refers to this
    // field name, not to the XML name Abstract, so both must change together.
    @XmlElement(name = "Abstract", required = true)
    protected String _abstract;

    // Versions must stay second in propOrder to follow the schema sequence.
    @XmlElement(name = "Versions", required = true)
    protected VersionsType versions;

    // Name is an attribute, so it has no place in propOrder; only Abstract and then Versions are
    // ordered. A null name is left out when marshalled.
    @XmlAttribute(name = "Name", required = true)
    protected String name;

    /**
     * Ruft den Wert der abstract-Eigenschaft ab.
     *
     * @return possible object is {@link String }
     */
    public String getAbstract() {
        return _abstract;
    }

    /**
     * Legt den Wert der abstract-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     */
    public void setAbstract(final String value) {
        this._abstract = value;
    }

    /**
     * Ruft den Wert der versions-Eigenschaft ab.
     *
     * @return possible object is {@link VersionsType }
     */
    public VersionsType getVersions() {
        return versions;
    }

    /**
     * Legt den Wert der versions-Eigenschaft fest.
     *
     * @param value allowed object is {@link VersionsType }
     */
    public void setVersions(final VersionsType value) {
        this.versions = value;
    }

    /**
     * Ruft den Wert der name-Eigenschaft ab.
     *
     * @return possible object is {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Legt den Wert der name-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     */
    public void setName(final String value) {
        this.name = value;
    }

}
