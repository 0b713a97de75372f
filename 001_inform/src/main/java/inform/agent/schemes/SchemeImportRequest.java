/*
 * Converts VSDX file bytes, taken from tag 104 of the request, through VsdxReader.importVsdx. It
 * sends back the converted bytes, or an empty result when conversion returns null.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

import java.io.ByteArrayInputStream;

public class SchemeImportRequest extends Request {

    public SchemeImportRequest(RequestHeader rq) {
        super(rq, RequestDuration.COMPLEX);
    }

    public void execute() throws Throwable {

        putRequestStateText("загрузка vsdx");
        TaggedReader reader = new TaggedReader( new ByteArrayInputStream( getRequestContent() ) );
        byte[] content = null;
        
        // Only the first tag is examined. If it is not 104, content stays null and is still passed
        // to importVsdx.
        if ( reader.next() ) {
            if (reader.getCurrentTag() == 104) {
                content = reader.getRaw();
            }
        }
        
        VsdxReader converter = new VsdxReader();
        byte[] result = converter.importVsdx(content);

        putRequestStateText("отправка результата");

        if (result != null) {
            sendResult(result);
        } else {
            sendResult();
        }

    }


}
