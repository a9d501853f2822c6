package de.zentarel.ticonnector.model;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 *
 * <Fault xmlns="http://schemas.xmlsoap.org/soap/envelope/">
 *     <faultcode xmlns="">Server</faultcode>
 *     <faultstring xmlns="">Conn Service Provider Error: Error Code: 4101, Errormessage: Fehler beim Lesevorgang, Übergabe ist zu kurz.</faultstring>
 *     <detail xmlns="">
 *       <Error xmlns="http://ws.dranovia.de/tel/error/v2.0" xmlns:ns2="http://ws.dranovia.de/conn/ConnectorContext/v2.0" xmlns:ns3="http://ws.dranovia.de/conn/ConnectorCommon/v5.0" xmlns:ns4="http://ws.dranovia.de/conn/ConnectorCardCommon/v1.0" xmlns:ns5="http://ws.dranovia.de/int/version/ProductTypeInformation/v1.0">
 *         <Severity>Fehler</Severity>
 *         <Code>
 *           <Value>4101</Value>
 *           <Subcode>
 *             <Value>1268</Value>
 *           </Subcode>
 *         </Code>
 *         <Reason>
 *           <Text>Fehler beim Lesevorgang, Übergabe ist zu kurz.</Text>
 *         </Reason>
 *       </Error>
 *       <ns6:Date xmlns:ns6="http://ws.dranovia.de/conn/ConnectorCommon/v5.0">2021-12-11T12:45:20.102+01:00</ns6:Date>
 *       <ns7:Trace xmlns:ns7="http://ws.dranovia.de/conn/ConnectorCommon/v5.0">
 *         <ns7:Context>
 *           <ns7:Key>MessageID</ns7:Key>
 *           <ns7:Value>de465a8f-5f43-4267-b89c-c1046309dc95</ns7:Value>
 *         </ns7:Context>
 *         <ns7:Context>
 *           <ns7:Key>EventServiceTimestamp</ns7:Key>
 *           <ns7:Value>2021-12-11T12:45:19.953+01:00</ns7:Value>
 *         </ns7:Context>
 *       </ns7:Trace>
 *     </detail>
 *   </Fault>
 */
@XmlRootElement
public class Value {
    @XmlValue
    public String value;
}
