package prefs;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Builds a preference tree from a preferences XML resource. A tag is a class name: a bare name is
 * looked up in androidx.preference, a dotted one (e.g. ru.sylenix.assistant.AstSwitchPreference)
 * is taken as it is; each class needs a (Context, AttributeSet) constructor.
 */
public class PrefInflater {
    private static final String DEFAULT_PACKAGE = "androidx.preference.";

    public final Context context;
    public final PrefManager manager;

    public PrefInflater(Context context, PrefManager manager) {
        this.context = context;
        this.manager = manager;
    }

    public PreferenceGroup inflate(XmlResourceParser parser) {
        AttributeSet attrs = Xml.asAttributeSet(parser);
        try {
            int type;
            do {
                type = parser.next();
            } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
            if (type != XmlPullParser.START_TAG) {
                throw new InflateException(parser.getPositionDescription() + ": No start tag found!");
            }
            PreferenceGroup root = (PreferenceGroup) createItem(parser.getName(), attrs, parser);
            root.onAttachedToHierarchy(manager);
            inflateChildren(parser, root, attrs);
            return root;
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException(parser.getPositionDescription() + ": " + e.getMessage(), e);
        }
    }

    private void inflateChildren(XmlResourceParser parser, Preference parent, AttributeSet attrs)
            throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int type;
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            Preference item = createItem(parser.getName(), attrs, parser);
            if (!(parent instanceof PreferenceGroup)) {
                throw new InflateException(parser.getPositionDescription() + ": " + parent.getClass().getName()
                        + " cannot hold " + parser.getName());
            }
            ((PreferenceGroup) parent).addPreference(item);
            inflateChildren(parser, item, attrs);
        }
    }

    private Preference createItem(String name, AttributeSet attrs, XmlResourceParser parser) {
        String className = name.indexOf('.') >= 0 ? name : DEFAULT_PACKAGE + name;
        try {
            Class<?> cls = Class.forName(className, false, context.getClassLoader());
            return (Preference) cls.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new InflateException(parser.getPositionDescription() + ": Error inflating class " + name, e);
        }
    }
}
