/*
 * JAXB-bound list of policy and signature pairs in the signature-policy schema. JAXB fills the
 * field directly under FIELD access.
 */
package oasis.names.tc.dss_x._1_0.profiles.signaturepolicy.schema_;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicySignaturePairsType", propOrder = {
    "policySignaturePair"
})
public class PolicySignaturePairsType {
    @XmlElement(name = "PolicySignaturePair", required = true)
    protected List<PolicySignaturePairType> policySignaturePair;

  public List<PolicySignaturePairType> getPolicySignaturePair() {
    // Created lazily, so the getter never returns null; callers add to the returned live list.
    if (policySignaturePair == null) {
      policySignaturePair = new ArrayList<>();
    }
    return this.policySignaturePair;
  }
}
