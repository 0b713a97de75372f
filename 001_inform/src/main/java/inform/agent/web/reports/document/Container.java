package inform.agent.web.reports.document;

/**
 * A document element that holds texts and images: a paragraph or a table cell. Controls of lines
 * and cells write into it.
 */
public interface Container {
    DocText addText();

    DocImage addImage();
}
