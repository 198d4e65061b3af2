/*
 * Parses XML menu descriptions with SAX into a tree of dialog item objects and keeps the menus in
 * a map keyed by name. The public load or append method sets up one anonymous handler. Its
 * startElement turns each known tag into a typed item and attaches it to the innermost open
 * container, tracked on a stack that only menu and description tags push. The for and include tags
 * expand into new XML text, which is parsed again by that same handler, so the expanded items land
 * where the tag stood. After loading, callers look menus up by name; load empties the map first
 * and append does not.
 */
package elrino.devicemanager.ui;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import elrino.devicemanager.util.FileUtil;

/**
 * Single shared registry of parsed menus. The nested item classes are plain public-field holders:
 * the handler fills them from attributes and nothing else here reads them, except that
 * ContainerItem children and langReplacements are appended during parsing.
 */
public class DialogManager {
    private static final String LOG_TAG = "DialogManager";
    /**
     * Created lazily by getInstance on its first call, with no locking around the null check.
     */
    private static DialogManager instance = null;
    /**
     * One JEXL engine shared by every evalForExpression call; each call still gets its own fresh
     * context, so loop variables never leak between evaluations.
     */
    private static final JexlEngine forJexlEngine = new JexlEngine();

    /**
     * Every parsed menu, nested ones included, is stored here under its name. A later menu with
     * the same name replaces the earlier entry, but the earlier object stays attached to its
     * parent's items.
     */
    private HashMap<String, Menu> menuMap = new HashMap<>();
    private HashMap<Activity, String> activities = new HashMap<>();

    private DialogManager() {}

    /**
     * Returns the one instance, creating it on the first call; all loads and lookups share its
     * menu map.
     */
    public static DialogManager getInstance() {
        if (instance == null) instance = new DialogManager();
        return instance;
    }

    /**
     * bitposition stays -1 unless the check tag gives one; the value goes through Byte.parseByte,
     * so it must lie between -128 and 127.
     */
    public static class Check        extends DialogItem {public String itemtext;public byte bitposition=-1;}
    public static class Color        extends DialogItem {public String itemtext;public String type;}
    public static class Controller   extends DialogItem {}
    public static class CrawlerButton extends DialogItem {public String icon; public int size;}

    /**
     * A container pushed on the parse stack, so the elements nested inside its tag become its
     * children; unlike menus it is never entered in the menu map.
     */
    public static class Description  extends ContainerItem {
        public float size; // не указан - то 1.5f иначе то что указал
        public float weight = 0;
        public float weightSum = 0;
    }
    /**
     * conversionFactor keeps 1.0 and digitPlace keeps 0 when the conversion_factor or digit_place
     * attributes are absent.
     */
    public static class Number       extends DialogItem {
        public String itemtext;
        public String unit;
        public String width; // ширина контрола строкой
        public double conversionFactor = 1.0; // коэффициент для преобразования значения в отображаемое
        public int digitPlace = 0; // количество символов после запятой
    }
    public static class RCButton     extends DialogItem {public String icon; public int size;}
    public static class MenuButton   extends DialogItem {
        public String icon;
        public int size;
        public String type;
        public float weight = 0;
    }
    public static class DigiLEDFunctionMenuButton extends DialogItem {public int profile; public int function; public String icon; public int size;public String digiledFunctionType;}
    public static class DigiLEDProfileMenuButton extends DialogItem {public int profile; public String icon; public int size;}
    public static class DigiLEDProfileModifyMenuButton extends DialogItem {}
    public static class DigiLEDProfileAddFunctionMenuButton extends DialogItem {public int profile; public String icon; public int size;}
    /**
     * The only item type registered in menuMap. Its size defaults to 120 during parsing, and
     * autoupdate is true only for a non-empty attribute equal to "true" in any case.
     */
    public static class Menu         extends ContainerItem {public String icon; public int size;public boolean autoupdate=false;public String menuType="";public float weightSum=0;public float weight = 0;}

    public static class LiveError    extends DialogItem {public int bitcount=0;}
    /**
     * processed becomes true only for the exact lowercase attribute value "true", unlike
     * Menu.autoupdate, which ignores case.
     */
    public static class LiveChannel  extends DialogItem {public boolean processed=false;}
    public static class LiveNumber   extends DialogItem {public String type; public double conversionFactor = 1.0; public int digitPlace = 0;}
    public static class LiveLogicSwitch extends DialogItem {public String isswitch;public String variable;public int switchnr;}
    public static class LiveNumberText extends DialogItem {}

    public static class ErrorLogNumber extends DialogItem {}
    public static class ErrorLogReset  extends DialogItem {}

    public static class ImageNumber  extends DialogItem {public String  imagename;public String  path;}
    public static class LiveImageNumber  extends DialogItem {public String  imagename;public String  path;}
    public static class Selection    extends DialogItem {public String itemtext;public String[] values;}
    /**
     * messageresult is set to "true" during parsing unless the tag supplies its own value;
     * messageID stays 0 without a messageid attribute.
     */
    public static class SendMessageButton extends DialogItem {public String icon; public int size;public int messageID; public String messageData; public String postSendAction;public String messageresult;}

    // аудио устройство
    public static class SoundSelection    extends DialogItem {public String soundSourceID;}
    public static class SoundDictionary    extends DialogItem {public int dictionaryID;}

    /**
     * Although it extends ContainerItem, a spacer is never pushed on the parse stack, so tags
     * written inside a spacer are added to the enclosing container instead.
     */
    public static class Spacer       extends ContainerItem {
        public int size;
        public float weight;
    }
    public static class DeviceInfo       extends DialogItem {}
    public static class Text       extends DialogItem {public String text; public float size;}
    public static class PointCurve   extends DialogItem {public String itemtext;public int pointcount;public int minvalue;public int maxvalue;public  String smoothname;}

    /**
     * items keeps document order, including items produced by for expansion and includes.
     * langReplacements holds {from, to} pairs that apply to this container and to every tag nested
     * below it while it is open.
     */
    public static class ContainerItem extends DialogItem {
        public Vector<DialogItem> items=new Vector<DialogItem>();
        public Vector<String[]> langReplacements = new Vector<>();
    }

    /**
     * The "" defaults hold only for items built in code; the parser assigns attributes.getValue
     * results directly, so fields whose attribute is missing end up null.
     */
    public static class DialogItem {
        public String name = "";
        public String text = "";
        public String visible = "";
        public float indent = 0;
        public String postChange = "";
    }

    /**
     * Clears all previously loaded menus and then parses the file. The file's parent directory
     * becomes the base path for include tags; the stream is closed even when parsing throws. A
     * parse failure leaves the map holding whatever menus were registered before the error.
     */
    public void load(File file) throws SAXException, ParserConfigurationException, IOException {
        menuMap.clear();
        Log.i(LOG_TAG, "Loading menu structure \"" + file.getAbsolutePath() + "\"");
        try (InputStream is = new FileInputStream(file)) {
            append(is, file.getParent());
        }
    }

    /**
     * Adds menus from a stream without clearing the map, so repeated calls merge and same-named
     * menus overwrite earlier ones. With no working path, any include tag in the stream fails the
     * load with a SAXException.
     */
    public void append(InputStream is) throws SAXException, ParserConfigurationException, IOException{
        append(is, null);
    }

    /**
     * Builds a namespace-aware parser, so localName is filled in and the tag checks below can rely
     * on it. spf is also captured by the handler, which makes fresh parsers from it for include
     * and for expansions.
     */
    private void append(InputStream is, String workingPath) throws SAXException, ParserConfigurationException, IOException{
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();

        // One handler instance serves the outer document and every nested parse it starts, so its
        // fields (the container stack, the for state, the working path) carry over between them.
        DefaultHandler handler = new DefaultHandler(){
            // Stack of open containers; the last element receives new items. It holds only menu
            // and description entries, matching the pops in endElement.
            private Vector<ContainerItem> currentContainer=new Vector<ContainerItem>();
            private String currentWorkingPath = workingPath;
            // Nesting depth of for tags currently being buffered; 0 means tags are handled
            // normally, and more than 0 means they are only recorded as text into forBuffer.
            private int forDepth = 0;
            private StringBuilder forBuffer = null;
            private long forFrom = 0;
            private long forTo = 0;
            private String forName = null;
            // Extra attributes of the outer for tag, kept in document order. Each value is a JEXL
            // expression evaluated per iteration with the loop variable bound, and the result
            // replaces $key$ in the body.
            private Map<String, String> forAttributes = null;

            @Override
            public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {

                // внутри <for> элементы только накапливаются для последующего размножения
                if(forDepth > 0) {
                    // A nested for only raises the depth here; it is copied as text and expanded
                    // later, when the replicated body is parsed again.
                    if(localName.equalsIgnoreCase("for")) forDepth++;
                    appendStartTag(forBuffer, qName, localName, attributes);
                    return;
                }

                // Starts buffering. The for tag itself is never written into forBuffer, which is
                // why endElement does not write its closing tag either.
                if(localName.equalsIgnoreCase("for")) {
                    forDepth = 1;
                    forBuffer = new StringBuilder();
                    forName = attributes.getValue("name");
                    // from and to are evaluated once, with no variable bound; a missing, blank,
                    // non-numeric or failing expression yields 0, so an absent "to" gives a single
                    // pass at index 0 when from is also 0.
                    forFrom = evalForExpression(attributes.getValue("from"), null, 0);
                    forTo = evalForExpression(attributes.getValue("to"), null, 0);
                    forAttributes = new LinkedHashMap<>();
                    // Copies every other attribute of the for tag, keyed by qualified name when
                    // there is one, for per-iteration evaluation in finishForSpooling.
                    for(int i = 0; i < attributes.getLength(); i++) {
                        String key = tagName(attributes.getQName(i), attributes.getLocalName(i));
                        if(key.equals("from") || key.equals("to") || key.equals("name")) continue;
                        forAttributes.put(key, attributes.getValue(i));
                    }
                } else if(localName.equalsIgnoreCase("include")) {
                    // Saved so that the finally block can restore the base path once this include,
                    // and any includes nested in it, have been parsed.
                    String oldPath = currentWorkingPath;
                    if(currentWorkingPath == null) throw new SAXException("Use of include without workingPath");
                    try {
                        SAXParser includeParser;
                        XMLReader includeReader;
                        includeParser = spf.newSAXParser();
                        includeReader = includeParser.getXMLReader();
                        includeReader.setContentHandler(this);
                        String file = attributes.getValue("file");
                        // The file attribute is taken relative to the current working path, which
                        // for nested includes already contains the directories of the including
                        // files.
                        String filename = currentWorkingPath + "/" + file;
                        Log.i(LOG_TAG, "including submenu file \"" + filename + "\"");
                        String text = FileUtil.readTextFromFile(filename);
                        // Backslashes count as separators only for finding the directory part. For
                        // file="sub/dev.xml" and base "/menus", nested includes inside dev.xml
                        // resolve against "/menus/sub".
                        int pos = file.replace('\\', '/').lastIndexOf('/');
                        if(pos >=0) currentWorkingPath += "/" + file.substring(0, pos);
                        for(int i=0;i< attributes.getLength();i++)
                        {
                            // Every attribute except file is a parameter: each literal "$name$" in
                            // the included text is replaced by its value, with both sides quoted
                            // so regex characters are taken literally. For example ch="3" turns
                            // "$ch$" into "3".
                            String attrName=attributes.getLocalName(i);
                            String val=attributes.getValue(i);
                            if(!attrName.equals("file"))text=text.replaceAll(java.util.regex.Pattern.quote("$"+attrName+"$"),java.util.regex.Matcher.quoteReplacement(val));
                        }
                        // The substituted text is parsed with this same handler, so its elements
                        // attach to the container that is open at the include tag.
                        InputStream is = new ByteArrayInputStream(text.getBytes());
                        includeReader.parse(new InputSource(is));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A missing or broken include fails the whole load.
                        throw new SAXException(ex);
                    } finally {
                        // Runs on success and on failure, so one include cannot change how later
                        // includes in the same document are resolved.
                        currentWorkingPath = oldPath;
                    }
                } else if (localName.equalsIgnoreCase("menu")) {
                    // A menu with no parent container becomes a top-level menu; it is still
                    // registered in menuMap and pushed, like nested ones.
                    Menu menu = new Menu();
                    menu.name = attributes.getValue("name");
                    menu.text = attributes.getValue("text");
                    menu.visible = attributes.getValue("visible");
                    menu.icon = attributes.getValue("icon");
                    menu.size = 120;
                    // size starts at 120 and is replaced by the attribute through
                    // Integer.parseInt; a non-numeric value throws and aborts the whole parse.
                    if (attributes.getValue("size") != null) menu.size = Integer.parseInt(attributes.getValue("size"));
                    if (attributes.getValue("indent") != null) menu.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (attributes.getValue("weightsum") != null) menu.weightSum = Float.parseFloat(attributes.getValue("weightsum"));
                    if (attributes.getValue("weight") != null) menu.weight = Float.parseFloat(attributes.getValue("weight"));
                    // The menu is attached to its parent before its name is defaulted; since the
                    // same object is referenced, the parent sees the generated name too.
                    if (!currentContainer.isEmpty()) currentContainer.get(currentContainer.size()-1).items.add(menu);
                    if (attributes.getValue("autoupdate") != null && attributes.getValue("autoupdate").length()>0) menu.autoupdate = attributes.getValue("autoupdate").equalsIgnoreCase("true"); else menu.autoupdate=false;
                    if (attributes.getValue("type") != null) menu.menuType = attributes.getValue("type");
                    // A missing or empty name gets a generated key made of the current time and a
                    // random UUID, so unnamed menus do not overwrite each other in menuMap.
                    if (menu.name == null || menu.name.isEmpty()) menu.name = System.currentTimeMillis()+"_"+UUID.randomUUID();
                    menuMap.put(menu.name, menu);
                    // Pushed last, so the tags nested in this menu become its children until the
                    // matching end tag pops it.
                    currentContainer.add(menu);
                } else if (localName.equalsIgnoreCase("langreplacement")) {
                    String from = attributes.getValue("from");
                    String to = attributes.getValue("to");
                    // A replacement missing from or to, or written outside any container, is
                    // silently ignored.
                    if (from == null || to == null || currentContainer.isEmpty()) {
                    } else {
                        currentContainer.get(currentContainer.size() - 1).langReplacements.add(new String[] {from, to});
                    }
                }else if (localName.equalsIgnoreCase("menubutton")) {
                    MenuButton menubutton = new MenuButton();
                    menubutton.name = attributes.getValue("name");
                    menubutton.type = attributes.getValue("type");
                    menubutton.visible = attributes.getValue("visible");
                    menubutton.icon = attributes.getValue("icon");
                    menubutton.size = 120; // по умолчанию
                    // Like menus, menu buttons default to size 120; weight stays 0 unless given.
                    if (attributes.getValue("size") != null) menubutton.size = Integer.parseInt(attributes.getValue("size"));
                    if (attributes.getValue("weight") != null) menubutton.weight = Float.parseFloat(attributes.getValue("weight"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(menubutton);
                } else if (localName.equalsIgnoreCase("digiledprofile")) {
                    DigiLEDProfileMenuButton digiLEDProfileMenuButton = new DigiLEDProfileMenuButton();
                    digiLEDProfileMenuButton.name = attributes.getValue("name");
                    // The profile attribute is parsed without a null check, so a digiledprofile
                    // tag without it throws NumberFormatException and ends the parse.
                    digiLEDProfileMenuButton.profile = Integer.parseInt(attributes.getValue("profile"));
                    digiLEDProfileMenuButton.visible = attributes.getValue("visible");
                    digiLEDProfileMenuButton.icon = attributes.getValue("icon");
                    digiLEDProfileMenuButton.size = 120;
                    if (attributes.getValue("size") != null) digiLEDProfileMenuButton.size = Integer.parseInt(attributes.getValue("size"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(digiLEDProfileMenuButton);
                } else if (localName.equalsIgnoreCase("digiledfooter")) {
                    DigiLEDProfileModifyMenuButton digiLEDProfileModifyMenuButton = new DigiLEDProfileModifyMenuButton();
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(digiLEDProfileModifyMenuButton);
                } else if (localName.equalsIgnoreCase("spacer")) {
                    Spacer spacer = new Spacer();
                    // Without attributes a spacer keeps size 0 and weight 0.
                    if (attributes.getValue("size") != null) spacer.size = Integer.parseInt(attributes.getValue("size"));
                    if (attributes.getValue("weight") != null) spacer.weight = Float.parseFloat(attributes.getValue("weight"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(spacer);
                } else if (localName.equalsIgnoreCase("description")) {
                    Description description = new Description();
                    description.name = attributes.getValue("name");
                    description.visible = attributes.getValue("visible");
                    description.size = 1.5f;
                    // A size attribute overrides the 1.5 default; note that description reads no
                    // text attribute.
                    if (attributes.getValue("size") != null) description.size = Float.parseFloat(attributes.getValue("size"));
                    if (attributes.getValue("weight") != null) description.weight = Float.parseFloat(attributes.getValue("weight"));
                    if (attributes.getValue("weightsum") != null) description.weightSum = Float.parseFloat(attributes.getValue("weightsum"));
                    if (attributes.getValue("indent") != null) description.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(description);
                    // Pushed after being attached, so the tags nested in the description become
                    // its children until endElement pops it.
                    currentContainer.add(description);
                } else if (localName.equalsIgnoreCase("selection")) {
                    Selection selection = new Selection();
                    selection.name = attributes.getValue("name");
                    selection.postChange = attributes.getValue("postchange");
                    selection.text = attributes.getValue("text");
                    selection.visible = attributes.getValue("visible");
                    // values splits on plain commas, with no trimming, so "1, 2" yields "1" and "
                    // 2"; when absent, values stays null.
                    if (attributes.getValue("values") != null) selection.values = attributes.getValue("values").split(",");
                    // itemtext falls back to the itemnames attribute when itemtext is missing.
                    selection.itemtext = attributes.getValue("itemtext"); if (selection.itemtext==null) selection.itemtext=attributes.getValue("itemnames");
                    if (attributes.getValue("indent") != null) selection.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(selection);
                } else if (localName.equalsIgnoreCase("text")) {
                    Text text = new Text();
                    text.name = attributes.getValue("name");
                    text.visible = attributes.getValue("visible");
                    // The displayed string comes from the itemtext attribute, not from text.
                    text.text = attributes.getValue("itemtext");
                    if (attributes.getValue("indent") != null) text.indent = Float.parseFloat(attributes.getValue("indent"));
                    text.size = 1.5f;
                    if (attributes.getValue("size") != null) text.size = Float.parseFloat(attributes.getValue("size"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(text);
                } else if (localName.equalsIgnoreCase("number")) {
                    Number number = new Number();
                    number.name = attributes.getValue("name");
                    number.postChange = attributes.getValue("postchange");
                    number.visible = attributes.getValue("visible");
                    number.itemtext = attributes.getValue("itemtext");
                    // Without itemtext, the name is run through every open container's language
                    // replacements. It becomes itemtext only if some replacement changed it,
                    // otherwise itemtext stays null.
                    if(number.itemtext == null) {
                        String name = applyLangReplacements(number.name);
                        if(name != null && !name.equals(number.name)) {
                            number.itemtext = name;
                        }
                    }
                    number.unit = attributes.getValue("unit");
                    number.width = attributes.getValue("width");
                    if (attributes.getValue("indent") != null) number.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (attributes.getValue("digit_place") != null) number.digitPlace = Integer.parseInt(attributes.getValue("digit_place"));
                    if (attributes.getValue("conversion_factor") != null) number.conversionFactor = Double.parseDouble(attributes.getValue("conversion_factor"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(number);
                } else if (localName.equalsIgnoreCase("imagenumber")) {
                    ImageNumber imagenumber = new ImageNumber();
                    imagenumber.name = attributes.getValue("name");
                    imagenumber.text = attributes.getValue("text");
                    imagenumber.visible = attributes.getValue("visible");
                    if (attributes.getValue("path") != null) imagenumber.path = attributes.getValue("path");
                    if (attributes.getValue("imagename") != null) imagenumber.imagename = attributes.getValue("imagename");
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(imagenumber);
                } else if (localName.equalsIgnoreCase("check")) {
                    Check check = new Check();
                    check.name = attributes.getValue("name");
                    check.postChange = attributes.getValue("postchange");
                    check.visible = attributes.getValue("visible");
                    // Omitting bitposition keeps the -1 default from the Check class.
                    if (attributes.getValue("bitposition") != null) check.bitposition = Byte.parseByte(attributes.getValue("bitposition"));
                    if (attributes.getValue("indent") != null) check.indent = Float.parseFloat(attributes.getValue("indent"));
                    check.itemtext = attributes.getValue("itemtext");
                    if(check.itemtext == null) {
                        String name = applyLangReplacements(check.name);
                        if(name != null && !name.equals(check.name)) {
                            check.itemtext = name;
                        }
                    }
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(check);
                } else if (localName.equalsIgnoreCase("color")) {
                    Color color = new Color();
                    color.name = attributes.getValue("name");
                    color.postChange = attributes.getValue("postchange");
                    color.visible = attributes.getValue("visible");
                    if (attributes.getValue("indent") != null) color.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (attributes.getValue("type") != null) color.type = attributes.getValue("type");
                    color.itemtext = attributes.getValue("itemtext");
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(color);
                } else if (localName.equalsIgnoreCase("pointcurve")) {
                    PointCurve pointcurve = new PointCurve();
                    pointcurve.name = attributes.getValue("name");
                    pointcurve.postChange = attributes.getValue("postchange");
                    pointcurve.smoothname = attributes.getValue("smooth");
                    pointcurve.itemtext = attributes.getValue("itemtext");
                    pointcurve.visible = attributes.getValue("visible");
                    if (attributes.getValue("indent") != null) pointcurve.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (attributes.getValue("count") != null) pointcurve.pointcount = Integer.parseInt(attributes.getValue("count"));
                    if (attributes.getValue("min") != null) pointcurve.minvalue = Integer.parseInt(attributes.getValue("min"));
                    if (attributes.getValue("max") != null) pointcurve.maxvalue = Integer.parseInt(attributes.getValue("max"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(pointcurve);
                } else if (localName.equalsIgnoreCase("soundselection")) {
                    // звуковой пункт меню
                    SoundSelection soundselection = new SoundSelection();
                    soundselection.name = attributes.getValue("name");
                    soundselection.postChange = attributes.getValue("postchange");
                    soundselection.text = attributes.getValue("text");
                    soundselection.visible = attributes.getValue("visible");
                    soundselection.soundSourceID = attributes.getValue("source");
                    if (attributes.getValue("indent") != null) soundselection.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(soundselection);
                } else if (localName.equalsIgnoreCase("sounddictionary")) {
                    // звуковой пункт меню
                    SoundDictionary sounddictionary = new SoundDictionary();
                    sounddictionary.name = attributes.getValue("name");
                    sounddictionary.text = attributes.getValue("text");
                    sounddictionary.visible = attributes.getValue("visible");
                    if (attributes.getValue("id") != null) sounddictionary.dictionaryID = Integer.parseInt(attributes.getValue("id"));
                    if (attributes.getValue("indent") != null) sounddictionary.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(sounddictionary);
                } else if (localName.equalsIgnoreCase("deviceinfo")) {
                    DeviceInfo deviceinfo = new DeviceInfo();
                    deviceinfo.name = attributes.getValue("name");
                    deviceinfo.visible = attributes.getValue("visible");
                    if (attributes.getValue("indent") != null) deviceinfo.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(deviceinfo);
                } else if (localName.equalsIgnoreCase("liveerror")) {
                    LiveError liveerror = new LiveError();
                    liveerror.name = attributes.getValue("name");
                    liveerror.visible = attributes.getValue("visible");
                    if (attributes.getValue("indent") != null) liveerror.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (attributes.getValue("bitcount") != null) liveerror.bitcount = Integer.parseInt(attributes.getValue("bitcount"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(liveerror);
                } else if (localName.equalsIgnoreCase("livechannel")) {
                    LiveChannel livechannel = new LiveChannel();
                    livechannel.name = attributes.getValue("name");
                    livechannel.visible = attributes.getValue("visible");
                    if (attributes.getValue("indent") != null) livechannel.indent = Float.parseFloat(attributes.getValue("indent"));
                    // Any value other than the exact string "true", including "TRUE", leaves
                    // processed false.
                    if(attributes.getValue("processed") != null && attributes.getValue("processed").equals("true")) livechannel.processed = true;
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(livechannel);
                } else if (localName.equalsIgnoreCase("livenumber")) {
                    LiveNumber livenumber = new LiveNumber();
                    livenumber.name = attributes.getValue("name");
                    livenumber.type = attributes.getValue("type");
                    livenumber.visible = attributes.getValue("visible");
                    if (attributes.getValue("indent") != null) livenumber.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (attributes.getValue("conversion_factor") != null) livenumber.conversionFactor = Double.parseDouble(attributes.getValue("conversion_factor"));
                    if (attributes.getValue("digit_place") != null) livenumber.digitPlace = Integer.parseInt(attributes.getValue("digit_place"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(livenumber);
                } else if (localName.equalsIgnoreCase("liveimagenumber")) {
                    LiveImageNumber liveimagenumber = new LiveImageNumber();
                    liveimagenumber.name = attributes.getValue("name");
                    liveimagenumber.path = attributes.getValue("path");
                    liveimagenumber.imagename = attributes.getValue("imagename");
                    liveimagenumber.visible = attributes.getValue("visible");
                    if (attributes.getValue("indent") != null) liveimagenumber.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(liveimagenumber);
                } else if (localName.equalsIgnoreCase("livenumbertext")) {
                    LiveNumberText livenumbertext = new LiveNumberText();
                    livenumbertext.name = attributes.getValue("name");
                    livenumbertext.visible = attributes.getValue("visible");
                    if (attributes.getValue("indent") != null) livenumbertext.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(livenumbertext);
                } else if (localName.equalsIgnoreCase("livelogicswitch")) {
                    LiveLogicSwitch livelogicswitch = new LiveLogicSwitch();
                    livelogicswitch.name = attributes.getValue("name");
                    livelogicswitch.variable = attributes.getValue("variable");
                    livelogicswitch.visible = attributes.getValue("visible");
                    livelogicswitch.isswitch = attributes.getValue("isswitch");
                    if (attributes.getValue("indent") != null) livelogicswitch.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (attributes.getValue("switchnr") != null)  livelogicswitch.switchnr = Integer.parseInt(attributes.getValue("switchnr"));

                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(livelogicswitch);
                } else if (localName.equalsIgnoreCase("errorlognumber")) {
                    ErrorLogNumber errorlognumber = new ErrorLogNumber();
                    errorlognumber.name = attributes.getValue("name");
                    errorlognumber.visible = attributes.getValue("visible");
                    if (attributes.getValue("indent") != null) errorlognumber.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(errorlognumber);
                } else if (localName.equalsIgnoreCase("errorlogreset")) {
                    ErrorLogReset errorlogreset = new ErrorLogReset();
                    errorlogreset.name = attributes.getValue("name");
                    errorlogreset.visible = attributes.getValue("visible");
                    if (attributes.getValue("indent") != null) errorlogreset.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(errorlogreset);
                } else if (localName.equalsIgnoreCase("rcbutton")) {
                    RCButton rcbutton = new RCButton();
                    rcbutton.name = attributes.getValue("name");
                    rcbutton.visible = attributes.getValue("visible");
                    rcbutton.icon = attributes.getValue("icon");
                    rcbutton.size = 120;
                    if (attributes.getValue("indent") != null) rcbutton.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (attributes.getValue("size") != null) rcbutton.size = Integer.parseInt(attributes.getValue("size"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(rcbutton);
                } else if (localName.equalsIgnoreCase("crawlerbutton")) {
                    CrawlerButton button = new CrawlerButton();
                    button.name = attributes.getValue("name");
                    button.visible = attributes.getValue("visible");
                    button.icon = attributes.getValue("icon");
                    button.size = 120;
                    if (attributes.getValue("indent") != null) button.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (attributes.getValue("size") != null) button.size = Integer.parseInt(attributes.getValue("size"));
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(button);
                } else if (localName.equalsIgnoreCase("sendmessagebutton")) {
                    SendMessageButton button = new SendMessageButton();
                    button.name = attributes.getValue("name");
                    button.visible = attributes.getValue("visible");
                    button.icon = attributes.getValue("icon");
                    button.size = 120;
                    if (attributes.getValue("indent") != null) button.indent = Float.parseFloat(attributes.getValue("indent"));
                    if (attributes.getValue("size") != null) button.size = Integer.parseInt(attributes.getValue("size"));
                    if (attributes.getValue("messageid") != null) button.messageID = Integer.parseInt(attributes.getValue("messageid"));
                    button.messageData = attributes.getValue("messagedata");
                    button.postSendAction = attributes.getValue("postaction");
                    // The default "true" is set before the attribute check, so an explicit
                    // messageresult always wins.
                    button.messageresult = "true";
                    if (attributes.getValue("messageresult") != null) button.messageresult = attributes.getValue("messageresult");

                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(button);
                } else if (localName.equalsIgnoreCase("controller")) {
                    Controller controller = new Controller();
                    controller.name = attributes.getValue("name");
                    controller.visible = attributes.getValue("visible");
                    if (attributes.getValue("indent") != null) controller.indent = Float.parseFloat(attributes.getValue("indent"));
                    // Tags matching none of the branches above, such as the wrapping forloop root,
                    // are ignored, and their children are still processed.
                    if (currentContainer.isEmpty()) {
                    } else currentContainer.get(currentContainer.size()-1).items.add(controller);
                }
            }

            @Override
            public void endElement(String uri,String localName, String qName) throws SAXException {
                // While buffering, end tags are written out as text, except the end tag that
                // closes the outermost for.
                if(forDepth > 0) {
                    if(localName.equalsIgnoreCase("for")) forDepth--;
                    // The outer for has closed, so its buffered body is expanded and parsed
                    // immediately, before any later sibling tags, which keeps document order.
                    if(forDepth == 0) {
                        finishForSpooling();
                        return;
                    } else {
                        forBuffer.append("</").append(tagName(qName, localName)).append(">");
                    }
                    return;
                }

                // Pops only for the two tags that pushed in startElement, keeping the stack
                // balanced across includes and for expansions.
                if(localName.equalsIgnoreCase("menu")||localName.equalsIgnoreCase("description")){
                    currentContainer.remove(currentContainer.size()-1);
                }
            }

            @Override
            public void characters (char ch[], int start, int length) {
                // Text outside for tags is ignored. Inside, SAX has already decoded entities, so
                // the text is escaped again to keep the buffer valid XML; for example "a<b" is
                // written as "a&lt;b".
                if(forDepth > 0) forBuffer.append(xmlEscape(new String(ch, start, length)));
            }

            // Applies the replacements of all open containers, outermost first and each list in
            // the order it was declared, so a later pair sees the output of earlier ones. Returns
            // the input unchanged when there are none.
            private String applyLangReplacements(String src) {
                if(src == null) return null;
                String result = src;
                // Index 0 is the outermost open container, so inner containers' replacements run
                // after outer ones.
                for(int i = 0; i < currentContainer.size(); i++) {
                    Vector<String[]> repl = currentContainer.get(i).langReplacements;
                    for(String[] replacement : repl) {
                        result = result.replace(replacement[0], replacement[1]);
                    }
                }
                return result;
            }

            // размножает накопленное тело <for> и разбирает результат тем же обработчиком
            private void finishForSpooling() throws SAXException {
                // A missing loop name becomes "", which disables the plain $name$ substitution;
                // the extra for attributes are still substituted.
                String buffer = forBuffer.toString();
                String key = forName;
                if(key == null) key = "";
                // The copies are wrapped in one forloop element so the result has a single root
                // even when the body holds several sibling tags; the handler ignores the wrapper
                // tag itself.
                String expand = "<forloop>";
                long start = forFrom;
                long end = forTo;
                // Both bounds are inclusive; from="1" to="3" gives three copies, and to smaller
                // than from gives an empty forloop.
                for(long index = start; index <= end; index++) {
                    String replicate = buffer;
                    // Plain text replacement, so every "$i$" in the body becomes the current
                    // index, including ones inside attribute values and text.
                    if(!key.isEmpty()) replicate = replicate.replace("$" + key + "$", Long.toString(index));
                    for(Map.Entry<String, String> entry : forAttributes.entrySet()) {
                        // Per-iteration values: with name="i" and off="i*2", the copy for index 2
                        // gets "2" for $i$ and "4" for $off$. Any expression that fails to
                        // evaluate substitutes 0.
                        long value = evalForExpression(entry.getValue(), key, index);
                        replicate = replicate.replace("$" + entry.getKey() + "$", Long.toString(value));
                    }
                    expand += replicate;
                }
                expand += "</forloop>";
                // State is reset before the expanded text is parsed, because that parse reuses
                // this handler and must handle any nested for it contains from a clean start.
                forBuffer = null;
                forDepth = 0;
                forAttributes = null;
                // A failure here, e.g. of an include in the loop, fails the whole load.
                try {
                    // A fresh parser, but with this handler, so the replicated items join the
                    // container that was open around the for tag.
                    XMLReader loopReader = spf.newSAXParser().getXMLReader();
                    loopReader.setContentHandler(this);
                    InputStream is = new ByteArrayInputStream(expand.getBytes());
                    loopReader.parse(new InputSource(is));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new SAXException(ex);
                }
            }
        };
        // The handler goes to the top-level reader; parsers made for include and for expansion set
        // the same handler on their own readers.
        xr.setContentHandler(handler);
        xr.parse(new InputSource(is));
    }

    /**
     * Prefers the qualified name, with its prefix, and falls back to the local name when the
     * parser leaves qName empty.
     */
    private static String tagName(String qName, String localName) {
        return qName == null || qName.isEmpty() ? localName : qName;
    }

    /**
     * Returns "" for null. Ampersands are replaced first so that the entities added afterwards are
     * not escaped a second time.
     */
    private static String xmlEscape(String s) {
        if(s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Writes a start tag back out as text from parsed SAX data, escaping each attribute value and
     * always quoting it with double quotes, so that the for body can be parsed again later.
     */
    private static void appendStartTag(StringBuilder sb, String qName, String localName, Attributes attributes) {
        sb.append("<").append(tagName(qName, localName));
        for(int i = 0; i < attributes.getLength(); i++) {
            String name = tagName(attributes.getQName(i), attributes.getLocalName(i));
            sb.append(" ").append(name).append("=\"").append(xmlEscape(attributes.getValue(i))).append("\"");
        }
        sb.append(">");
    }

    /**
     * Evaluates a JEXL expression, binding variable to value when a name is given, and returns its
     * result as a long. Blank input, a non-numeric result or any exception (printed, not rethrown)
     * all give 0; fractional results are truncated by longValue, for example 2.5 becomes 2.
     */
    private static long evalForExpression(String expression, String variable, long value) {
        if(expression == null || expression.trim().isEmpty()) return 0;
        try {
            JexlContext context = new MapContext();
            // from and to are evaluated with a null variable, so they cannot refer to the loop
            // index; the other attributes get it bound.
            if(variable != null && !variable.isEmpty()) {
                context.set(variable, value);
            }
            Expression expr = forJexlEngine.createExpression(expression);
            Object result = expr.evaluate(context);
            if(result instanceof java.lang.Number) return ((java.lang.Number) result).longValue();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Registers under the given key, not under menu.name, and replaces any menu already stored
     * under that key.
     */
    public void addMenu(String name, Menu menu){
        menuMap.put(name, menu);
    }

    /**
     * Returns null for an unknown name, and also when a null menu was stored through addMenu.
     */
    public Menu getMenu(String menuName) {
        return menuMap.get(menuName);
    }

    /**
     * True for any stored key, even one mapped to null, so it can differ from a getMenu null
     * check.
     */
    public boolean existsMenu(String menuName) {
        return menuMap.containsKey(menuName);
    }
}
