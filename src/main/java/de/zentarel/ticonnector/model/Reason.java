package de.zentarel.ticonnector.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reason element of a connector error, holding its Text.
 */
@XmlRootElement
public class Reason {
    /**
     * Holds the Text child. It is null when the Reason has no Text element.
     */
    @XmlElement(name = "Text")
    public Text value;
}
