/*
 * JAXB registry that builds the Sqlmap and Sql beans and wraps a string as a statement element
 * with an empty namespace, so JAXB can create these objects while binding XML.
 */
package bririvio.sql.jaxbean;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory{
	private final static QName _Statement_QNAME = new QName("", "statement");


    public ObjectFactory() {
    }

    public Sqlmap createSqlmap() {
        return new Sqlmap();
    }

    public Sql createSql() {
        return new Sql();
    }

    @XmlElementDecl(namespace = "", name = "statement")
    public JAXBElement<String> createStatement(String value) {
        // The declared type is String and the scope is null, so the element is global rather than
        // tied to an enclosing class.
        return new JAXBElement<String>(_Statement_QNAME, String.class, null, value);
    }
}
