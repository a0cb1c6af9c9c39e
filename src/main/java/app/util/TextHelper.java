/*
 * Static helpers that build strings by concatenating or appending to a caller-supplied
 * StringBuilder, fill in an AlertDialog.Builder, and send a verbose log line.
 */
package app.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class TextHelper {

    /**
     * Mutates the caller's builder; the returned string keeps any text already in sb before the
     * appended value.
     */
    public static String appendViewText(RecyclerView recyclerView, StringBuilder sb){
        sb.append(recyclerView.k());
        return sb.toString();
    }

    public static String concatObject(String start, Object obj){
        // Java concatenation renders a null obj as "null" rather than failing.
        return start + obj;
    }

    public static String concatObjectWithSuffix(String start, Object obj, String end){
        return start + obj + end;
    }

    public static String concatStrings(String a, String b){
        return a + b;
    }

    /**
     * Appends the parser's position description and then rest, so sb's prior content stays as the
     * prefix.
     */
    public static String appendParserPosition(XmlPullParser parser, StringBuilder sb, String rest) {
        sb.append(parser.getPositionDescription());
        sb.append(rest);
        return sb.toString();
    }

    public static StringBuilder createBuilder(String content){
        StringBuilder builder = new StringBuilder();
        return builder.append(content);
    }

    /**
     * Only sets fields; the caller still creates and shows the dialog.
     */
    public static void configureDialog(AlertDialog.Builder builder, int titleId, int messageId, int positiveButtonId, DialogInterface.OnClickListener listener) {
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setPositiveButton(positiveButtonId, listener);
    }

    public static void logVerbose(String prefix, Object obj, String tag){
        // The tag comes last in this signature but is passed as Log.v's first argument.
        Log.v(tag, prefix + obj);
    }

}
