/*
 * Runs a stored server-side script as the handler for one HTTP request. The constructor reads the
 * node's tagged content (script source, optional entry function, charset, components, parameters).
 * It exposes 'request', 'response' and each component as constant properties of the script scope.
 * execute evaluates the script, calls the entry function if one was given, and turns the default
 * status into 200. The inner Request reads the servlet request lazily, and the inner Response
 * writes to the servlet response until sendResponse completes it; writes after that are dropped.
 */
package inform.agent.web;

import inform.adt.IO;
import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.scripts.AbstractScriptableTask;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.ComponentsFactory;
import inform.agent.scripts.FileSystemLibrary;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.ServerSideComponent;
import inform.agent.web.utils.HtmlUtils;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.util.MultiPartInputStream;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class RequestTask extends AbstractScriptableTask {
  /**
   * Cleared by sendResponse once the Jetty response is completed; each Response write method
   * checks it and does nothing afterwards.
   */
  private boolean needResponse=true;
  /**
   * Tag numbers in the node content read by the constructor; tags not handled in its switch are
   * skipped.
   */
  private static final int TAG_SCRIPT = 1;
  private static final int TAG_ON_EXECUTE = 3;
  private static final int TAG_CHARSET=10;
  private static final int TAG_COMPONENT_NAME = 20;
  /**
   * Script view of the servlet request. Parameters, headers, parts, content and path info are each
   * built on first access and kept, so each is taken from the servlet request only once.
   */
  private static class Request extends SmartScriptableObject {
    private final javax.servlet.http.HttpServletRequest rq;
    private byte[] data;
    private Parameters parameters;
    private Headers headers;
    private Parts parts;
    private Content content;
    private String pathInfo;
    class Parameters extends ScriptableObject {
      public Parameters() {
        // Each parameter becomes a constant property holding only its first value, as getParameter
        // returns.
        for(Enumeration<?> i=rq.getParameterNames();i.hasMoreElements();) {
          String n=i.nextElement().toString();
          putConstProperty(this, n, rq.getParameter(n));
        }
      }
      @Override
      public String getClassName() {
        return "Parameters";
      }
    }
    class Headers extends ScriptableObject {
      public Headers() {
        // A repeated header keeps only its first value, as getHeader returns.
        for(Enumeration<?> i=rq.getHeaderNames();i.hasMoreElements();) {
          String n=i.nextElement().toString();
          putConstProperty(this, n, rq.getHeader(n));
        }
      }
      @Override
      public String getClassName() {
        return "Headers";
      }
    }
    class Parts extends ScriptableObject {
      class JPart extends SmartScriptableObject{
        private final MultiPartInputStream.MultiPart part; 
        public JPart(MultiPartInputStream.MultiPart part) {
          this.part=part;
        }
        @PropertyTag
        public String getName() {
          return part.getName();
        }
        @PropertyTag
        public String getFileName() {
          // Takes the filename from Content-Disposition and keeps only its last path element, e.g.
          // filename="dir/x.txt" gives x.txt; without such an entry, Jetty's own parsed filename
          // is returned.
          String h=part.getHeader("content-disposition");
          if(h!=null)
            for(String e : h.split(";")) {
              String[] sp=e.trim().split("=");
              if(sp.length>1)
                if("filename".equals(sp[0]))
                  return new File(sp[1].replaceAll("\"", "")).getName();
            }
          return part.getContentDispositionFilename();
        }
        @PropertyTag
        public long getSize() {
          return part.getSize();
        }
        private byte[] asBytes() throws IOException{
          // Reads the whole part again on each call; unlike Content, nothing is cached here.
          ByteArrayOutputStream tmp=new ByteArrayOutputStream((int)part.getSize());
          InputStream in=part.getInputStream();
          try {
            IO.transfer(in, tmp);
          }finally {
            in.close();
          }
          return tmp.toByteArray();
        }
        @PropertyTag
        public BinaryObject getAsBinary() throws IOException {
          return new BinaryObject(asBytes());
        }
        @PropertyTag
        public String getAsString() throws IOException{
          // Falls back to ISO-8859-1 when the request declares no encoding.
          return new String(asBytes(), rq.getCharacterEncoding()!=null ? rq.getCharacterEncoding() : "ISO-8859-1");
        }
        @FunctionTag
        public String toString(Object charsetName) throws IOException {
          // Any non-string argument, including undefined, selects the request encoding.
          String csName=charsetName instanceof String ? (String)charsetName : rq.getCharacterEncoding();
          return new String(asBytes(), csName!=null ? csName : "ISO-8859-1");
        }
      }//class JPart
      public Parts() throws IOException, ServletException {
        String contentType=rq.getContentType();
        // Only multipart/form-data bodies have parts; for any other content type the object stays
        // empty.
        if(contentType!=null && contentType.startsWith("multipart/form-data"))
          for(Part p : rq.getParts())
            putConstProperty(this, p.getName(), new JPart((MultiPartInputStream.MultiPart)p));
      }
      @Override
      public String getClassName() {
        return "Parts";
      }
    }
    class Content extends SmartScriptableObject{
      private byte[] cachedData;
      private byte[] asBytes() throws IOException {
        // The body stream can be read only once, so the bytes are cached; a missing or zero
        // Content-Length yields an empty array without reading or caching.
        if(cachedData==null){
          int cnt=rq.getContentLength();
          if(cnt<=0)
            return new byte[0];
          ByteArrayOutputStream tmp=new ByteArrayOutputStream(cnt);
          InputStream in=rq.getInputStream();
          try {
            IO.transfer(in, tmp);
          }finally {
            in.close();
          }
          cachedData=tmp.toByteArray();
          
        }
        return cachedData;
      }  
      @PropertyTag
      public BinaryObject getAsBinary() throws IOException {
        return new BinaryObject(asBytes());
      }
      @PropertyTag
      public String getAsString() throws IOException{
        return new String(asBytes(), rq.getCharacterEncoding()!=null ? rq.getCharacterEncoding() : "ISO-8859-1");
      }
      @FunctionTag
      public String toString(Object charsetName) throws IOException {
        // null or undefined selects the request encoding; anything else is turned into a charset
        // name.
        String csName=charsetName==null || charsetName==Undefined.instance ? rq.getCharacterEncoding() : charsetName.toString();
        return new String(asBytes(), csName!=null ? csName : "ISO-8859-1");
      }
    }
    public Request(Scriptable scope, HttpServletRequest rq, Session.User user, String rootInfo, String charset) throws IOException, ServletException, InformException {
      setParentScope(scope);
      this.rq=rq;
      // Set before any lazy getter runs, since the servlet decodes parameters and body with this
      // encoding.
      if(charset!=null)
        this.rq.setCharacterEncoding(charset); 
      putConstProperty(this, "user", user);
      putConstProperty(this, "rootInfo", rootInfo);
    }
    @Override
    public String getClassName() {
      return "Request";
    }
    @PropertyTag
    Parameters getParameters() {
      if(parameters==null)
        parameters=new Parameters();
      return parameters;
    }
    @PropertyTag
    Headers getHeaders() {
      if(headers==null)
        headers=new Headers();
      return headers;
    }
    @PropertyTag
    Parts getParts() throws Exception {
      if(parts==null)
        parts=new Parts();
      return parts;
    }
    @PropertyTag
    Content getContent(){
      if(content==null)
        content=new Content();
      return content;
    }
    // path info without its first segment
    @PropertyTag
    String getPathInfo(){
      if(pathInfo!=null)
        return pathInfo;
      StringBuilder pathInfo=new StringBuilder();
      // For pathInfo "/a/b/c" the split gives "", "a", "b", "c", and the loop from index 2 builds
      // "/b/c"; a single segment such as "/a" yields an empty string.
      String[] sp=rq.getPathInfo().split("/");
      for(int i=2;i<sp.length;i++)
        pathInfo.append('/').append(sp[i]);
      this.pathInfo=pathInfo.toString();
      return this.pathInfo;
    }
    @PropertyTag
    public String getRemoteAddress() {
      return rq.getRemoteAddr();
    }
    @PropertyTag
    public String getRemoteHost() {
      return rq.getRemoteHost();
    }
    @PropertyTag
    public int getRemotePort() {
      return rq.getRemotePort();
    }
    @PropertyTag
    public String getLocalAddress() {
      return rq.getLocalAddr();
    }
    @PropertyTag
    public int getLocalPort() {
      return rq.getLocalPort();
    }
  }
  /**
   * Non-static so its writes can check needResponse and set status on the enclosing task.
   */
  class Response extends SmartScriptableObject{
    private final HttpServletResponse rs;
    class Headers extends ScriptableObject {
      private String contentType;
      @Override
      public void put(String name, Scriptable start, Object value) {
        if("Content-Type".equalsIgnoreCase(name))
          contentType=value==null ? null : value.toString();
        rs.setHeader(name, value==null ? null : value.toString());
        super.put(name, start, value);
      }
      @Override
      public String getClassName() {
        return "Headers";
      }
    }
    private final Headers headers=new Headers();
    private Charset cs;
    public Response(Scriptable scope, HttpServletResponse rs) throws IOException {
      setParentScope(scope);
      putConstProperty(this, "headers", headers);
      this.rs=rs;
      // Encoder for text writes; setCharset keeps it in step with the response encoding.
      cs=Charset.forName(rs.getCharacterEncoding());
    }
    private void writeString(String s) throws IOException{
      if(!needResponse)
        return;
      // Writes only the bytes between position and limit, because the buffer's backing array can
      // be longer than the encoded text.
      ByteBuffer b=cs.encode(s);
      rs.getOutputStream().write(b.array(), b.position(), b.remaining());
    }
    @FunctionTag
    public void writeText(String s) throws IOException {
      if(!needResponse)
        return;
      // Only the media type before any ';' is compared, so "text/html; charset=utf-8" is escaped
      // too; other types write the text unchanged.
      if(headers.contentType!=null && headers.contentType.split(";")[0].trim().equalsIgnoreCase("text/html"))
        s=HtmlUtils.htmlEnquote(s);
      writeString(s);
    }
    @FunctionTag
    public void write(Object object) throws IOException {
      if(!needResponse)
        return;
      ServletOutputStream out=rs.getOutputStream();
      if(object instanceof BinaryObject) {
        BinaryObject b=(BinaryObject)object;
        out.write(b.getInternalBuffer(), 0, b.getSize());
      }else
      if(object instanceof FileSystemLibrary.BinaryReader) {
        FileSystemLibrary.BinaryReader r=(FileSystemLibrary.BinaryReader)object;
        byte[] buffer=new byte[4096];
        int count;
        // A negative count marks the end of the data.
        while((count=r.read(buffer, 0, buffer.length))>=0)
          out.write(buffer, 0, count);
      }else
      if(object instanceof FileSystemLibrary.TextReader) {
        FileSystemLibrary.TextReader r=(FileSystemLibrary.TextReader)object;
        char[] buffer=new char[4096];
        int count;
        while((count=r.read(buffer, 0, buffer.length))>=0) {
          ByteBuffer b=cs.encode(new String(buffer, 0, count));
          out.write(b.array(), b.position(), b.remaining());
        }
      }else
        writeString(object.toString());
    }
    @FunctionTag
    public void redirect(String to) throws IOException{
      rs.sendRedirect(to);
    }
    @PropertyTag
    public int getStatus() {
      return status;
    }
    public void setStatus(int status) {
      // Recorded on the task as well, so execute can tell that the script chose a status.
      RequestTask.this.status=status;
      rs.setStatus(RequestTask.this.status);
    }
    @PropertyTag
    public String getCharset() {
      return rs.getCharacterEncoding();
    }
    public void setCharset(String name) {
      rs.setCharacterEncoding(name);
      // Read back from the response after setting, so the encoder uses the encoding the response
      // actually reports.
      cs=Charset.forName(rs.getCharacterEncoding());
    }
    @Override
    public String getClassName() {
      return "Response";
    }
  }
  private final String script;
  private final String onExecute;
  private final HttpServletResponse resp;
  /**
   * 202 marks that the script has set no status; execute replaces it with 200 afterwards.
   */
  private int status=HttpServletResponse.SC_ACCEPTED;
  public RequestTask(ServerSideHost ssHost, BasicNode node, HttpServletRequest req, HttpServletResponse resp, Session.User user, String rootInfo) throws InformException, IOException, TaggedReaderException, ServletException, IllegalAccessException, InstantiationException, InvocationTargetException {
    super(node, null, ssHost, new ParametersList(), null, null);
    this.resp=resp;
    // Created before the tags are read because a charset tag changes its encoding.
    Response response=new Response(this, resp);
    putConstProperty(this, "response", response);
    TaggedReader in=new TaggedReader(node.getContent());
    String scriptSource="";
    String execCall=null;
    String charset=null;
    while(in.next()) {
      switch(in.getCurrentTag()) {
        case TAG_SCRIPT:
          scriptSource=in.getAnsi();
          break;
        case TAG_ON_EXECUTE:
          execCall=in.getAnsi();
          break;
        case TAG_CHARSET:
          // An empty charset tag leaves both the response and request encodings unchanged.
          if(in.getCurrentTagSize()>0){
            charset=in.getAnsi();
            response.setCharset(charset);
          }
          break;
        case TAG_COMPONENT_NAME:
          // Each component goes into the component list and is also exposed to the script under
          // its own name.
          ServerSideComponent c=ComponentsFactory.readAndCreateComponent(null, this, this, TAG_COMPONENT_NAME, in);
          if(c!=null){
            c.setParentScope(this);
            components.add(c);
            putConstProperty(this, c.getName(), c);
          }
          break;
        case 152:
          // data model parameters
          Helpers.datamodelParameters(parameters, in.getSubStreamData(), constants);
          break;
      }
    }
    // Built after the loop so it receives the charset from the tags; afterLoad runs only once
    // every component is loaded.
    putConstProperty(this, "request", new Request(this, req, user, rootInfo, charset));
    components.afterLoad();
    this.script=scriptSource;
    this.onExecute=execCall;
  }
  @SmartScriptableObject.FunctionTag
  public void sendResponse() throws IOException {
    if(resp==null)
      return;
    resp.flushBuffer();
    if(resp instanceof org.eclipse.jetty.server.Response){
      ((org.eclipse.jetty.server.Response)resp).complete();
      needResponse=false;
    }
  }
  /**
   * Formats bytes as comma-separated hex literals without zero padding: bytes 0x0A and 0xFF give
   * "0xa,0xff".
   */
  private String arr(byte[] bytes) {
    StringBuilder r=new StringBuilder();
    boolean nc=false;
    for(byte b : bytes) {
      if(nc)
        r.append(',');
      r.append('0').append('x').append(Integer.toHexString(b&0xFF));
      nc=true;
    }
    return r.toString();
  }
  @SmartScriptableObject.FunctionTag
  public String userHash(double id) throws InformException {
    byte[] h=MtdEngine.getUserNode(id).getSecurityHash();
    return arr(h);
  }
  @SmartScriptableObject.FunctionTag
  public String userSalt(double id) throws InformException {
    // The salt bytes are decoded with the ANSI charset used by tagged IO.
    return new String(MtdEngine.getUserNode(id).getSecuritySalt(), TaggedWriter.ANSI);
  }
  public void execute() throws Throwable {
    execute(new ExecuteAction<Void>() {
      @Override
      public Void execute(Context context) {
        // The script is evaluated in this task's scope under the node's log name, so 'request',
        // 'response' and the components are global to it; onExecute then names a function the
        // script defined, called with no arguments.
        context.evaluateString(RequestTask.this, script, node.toLogString(), 1, null);
        if(onExecute!=null)
          ScriptableObject.callMethod(context, RequestTask.this, onExecute, new Object[0]);
        return null;
      }
    });
    if(status==HttpServletResponse.SC_ACCEPTED)
      resp.setStatus(HttpServletResponse.SC_OK);
  }
  @Override
  public String getClassName() {
    // Scripts see this task under the class name "Request", the same name the inner request object
    // reports.
    return "Request";
  }
}
