package unnamed;

/** The XML data of a printout, under the name some printers use. */
public class PrintOptions extends XmlBuilder {
}
