package oasis.names.tc.dss_x._1_0.profiles.signaturepolicy.schema_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Java-Klasse für PolicySignaturePairType complex type. The library reads no signature policy, so none of its
 * elements is mapped.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicySignaturePairType")
public class PolicySignaturePairType {

}
