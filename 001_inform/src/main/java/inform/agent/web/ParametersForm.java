/*
 * Reads submitted form fields into a script's parameter list and decides whether the caller may go
 * on or must first show an input form. processParameters applies request values and the visibility
 * list. Depending on Force, it then either calls generate and returns false, or returns true after
 * optionally saving the values. generate restores values saved earlier for a signed-in user, then
 * fills an HTML template with one JavaScript constructor call per visible parameter. Saved values
 * live in the user's configuration node under CONF_NAME, in a folder keyed by nodeId and
 * TOPIC_NAME, so storing and restoring use the same keys.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;
import inform.agent.web.utils.HtmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ParametersForm {
  private static final String CONF_NAME = ".диалог ввода значений параметров";
  private static final String TOPIC_NAME = "Params";

  /**
   * NONE shows the form only when input is still needed, REQUEST always shows it, PROCESS never
   * does.
   */
  public static enum Force {
    NONE,
    REQUEST,
    PROCESS;
  }

  /**
   * Returns false when the form was written to resp and the caller must stop, true when the
   * parameters are ready. A field name matches a parameter either directly (setWebValue) or as '@'
   * plus a name or numeric id (setAsmoWebValue); the form built by generate submits the '@'+id
   * form.
   */
  public static boolean processParameters(Session.User user, HttpServletRequest rq, HttpServletResponse resp, ParametersList parameters, String title, double nodeId, Constants constants, Force force, String root) throws InformException, ParseException, IOException, SQLException {
    boolean oneSetted = false;
    boolean needStoreParams = false;
    for(@SuppressWarnings("unchecked") Enumeration<String> names=rq.getParameterNames();names.hasMoreElements();) {
      String name=names.nextElement();
      if("@store_params".equals(name)) {
        needStoreParams = true;
        continue;
      }else {
        String value=rq.getParameter(name);
        Parameter param=parameters.get(name);
        if(param!=null) {
          param.setWebValue(value);
          oneSetted = true;
        }else {
          if(name.startsWith("@")) {
            name = name.substring(1);
            param=parameters.get(name);
            if(param==null) {
              try {
                // A name after '@' that is neither a parameter name nor an integer is logged and
                // skipped.
                param=parameters.get(Integer.parseInt(name));
              }catch(NumberFormatException e) {
                Core.logger.error(null, e);
              }
            }
            if(param!=null) {
              param.setAsmoWebValue(value);
              oneSetted = true;
            }
          }
        }
      }
    }
    // A comma-separated list of parameter ids: all parameters are hidden first and only the listed
    // ones become visible again; unknown ids are ignored.
    String vis_params = rq.getParameter("$vis_params");
    if(vis_params != null) {
      for(Parameter param : parameters.values())
        param.hidden(true);
      for(String pid : vis_params.split(",")) {
        Parameter param = parameters.get(Integer.parseInt(pid));
        if(param != null)
          param.hidden(false);
      }
    }
    switch(force) {
      case NONE:
        boolean need = false;
        for(Parameter param : parameters.values()) {
          if(param.hidden())
            continue;
          // Input is needed if a visible parameter is required but still ignored, or if no request
          // field set any parameter; with no visible parameters the loop finds nothing and no form
          // is shown.
          if((param.notNull() && param.getIsIgnored()) || !oneSetted) {
            need = true;
            break;
          }
        }
        if(!need)
          break;
      // NONE falls through to here when input is needed.
      case REQUEST:
        generate(user, resp, parameters, title, nodeId, constants, root);
        return false;
    }
    // The user id and nodeId form the storage key, so saving needs a signed-in user and a non-zero
    // node.
    if(needStoreParams && !user.anonymous() && nodeId != 0.0) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      TaggedWriter writer = new TaggedWriter(out);
      parameters.store(writer);
      writer.flush();
      ConfigurationNode conf = ConfigurationNode.load(user.id(), CONF_NAME);
      conf.folder(nodeId, TOPIC_NAME).content(0.0, out.toByteArray());
      ConfigurationNode.store(conf, user.id(), CONF_NAME);
    }
    return true;
  }

  private static void generate(Session.User user, HttpServletResponse resp, ParametersList parameters, String title, double nodeId, Constants constants, String root) throws IOException, InformException, SQLException {
    // Saved values replace only parameters this request did not modify, so submitted values win
    // over stored ones; the ignore flag is copied as well and the modified mark cleared, so
    // restored values do not count as user input.
    if(!user.anonymous() && nodeId!=0.0) {
      ConfigurationNode conf = ConfigurationNode.load(user.id(), CONF_NAME);
      byte[] data=conf.folder(nodeId, TOPIC_NAME).content(0.0);
      if(data != null && data.length != 0) {
        ParametersList plist = new ParametersList();
        plist.load(constants, new TaggedReader(data));
        for(Parameter param : plist.values()) {
          Parameter own = parameters.get(param.getId());
          if(own != null && !own.isModified()) {
            own.assignParameter(param);
            if(param.getIsIgnored())
              own.setIgnore();
            own.clearModified();
          }
        }
      }
    }
    resp.setCharacterEncoding("WINDOWS-1251");
    resp.setHeader("Content-Type", "text/html");
    String html=Resource.asString(ParametersForm.class, ParametersForm.class.getSimpleName()+".html", root);
    StringBuilder prms=new StringBuilder();
    boolean needComma=false;
    // Each visible parameter becomes new P.P(type,'caption','@id',notNull,multi[,value]); the
    // value is left out while the parameter is ignored, and reference parameters use P.DIR with
    // table, field and node data instead of a plain type.
    for(Parameter param : parameters.values()) {
      if(param.hidden())
        continue;
      if(needComma)
        prms.append(',');
      prms.append("\n\tnew P.P(");
      double refTableId=param.refTableId();
      if(refTableId!=0.0)
        prms.append("new P.DIR(").append(refTableId).append(',').append(param.fieldAssoc()).append(',').append(param.selectedField()).append(',').append(param.getDataType().getTypeId()).append(',').append(NumberConverter.doubleToString(nodeId)).append(')');
      else
        switch(param.getDataType()) {
          case INTEGER:
            prms.append("P.INT");
            break;
          case FLOAT:
            prms.append("P.FLT");
            break;
          case BOOLEAN:
            prms.append("P.BLN");
            break;
          case DATE_TIME:
            prms.append("new P.DTM(").append(param.getFormatId()).append(')');
            break;
          case METATREE_NODE:
            prms.append("new P.MTN(").append(JSON.toString(param.metadataFilter())).append(')');
            break;
          default:
            prms.append("P.STR");
        }//switch
      prms.append(",'").append(jsEscape(String.valueOf(param.getCaption()))).append("','@").append(param.getId()).append("',").append(param.notNull()).append(",").append(!param.oneValue());
      if(!param.getIsIgnored()) {
        Object raw=param.getRawValue();
        prms.append(',').append(JSON.toString(raw));
      }
      prms.append(')');
      needComma=true;
    }//for
    html=html.replace("/*{$PARAMS}*/", prms.toString());
    // quoteReplacement stops a '$' or '\' in the escaped title from being read as a group
    // reference by replaceAll.
    html=html.replaceAll("\\{\\$TITLE}", Matcher.quoteReplacement(HtmlUtils.htmlEnquote(title)));
    resp.getOutputStream().write(html.getBytes(resp.getCharacterEncoding()));
  }

  private static String jsEscape(String s) {
    StringBuilder r=new StringBuilder(s.length());
    for(int i=0;i<s.length();i++) {
      char c=s.charAt(i);
      if(c<0x20 || c=='\'' || c=='"' || c=='\\' || c=='<' || c=='>' || c=='&' || c==0x2028 || c==0x2029)
        r.append(String.format("\\u%04x", (int)c));
      else
        r.append(c);
    }
    return r.toString();
  }
}
