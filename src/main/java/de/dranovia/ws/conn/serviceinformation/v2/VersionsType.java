package de.dranovia.ws.conn.serviceinformation.v2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;
 * Java-Klasse für VersionsType complex type.
 *
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 *
 * <pre>
 * &lt;complexType name="VersionsType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Version" type="{http://ws.dranovia.de/conn/ServiceInformation/v2.0}VersionType" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VersionsType", propOrder = {"version"})
public class VersionsType {

    // The schema requires at least one Version, since minOccurs defaults to 1, but nothing here
    // enforces it. An empty list marshals to a Versions element with no children.
    @XmlElement(name = "Version", required = true)
    protected List<VersionType> version;

    /**
     * Gets the value of the version property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the version property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     *    getVersion().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link VersionType }
     *
     *
     */
    public List<VersionType> getVersion() {
        // The list is created on first access so callers can add to it without a setter, and this
        // getter never returns null.
        if (version == null) {
            version = new ArrayList<>();
        }
        return this.version;
    }

}
