/*
 * Builds a view Intent for a PDF given by URL or by local file. Each builder asks the
 * PackageManager for activities that view the data as application/pdf and, when none exist,
 * retries without the type, preferring one specific reader package; only the URL form then falls
 * back to a web viewer.
 */
package fr.talrira.core.types;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import fr.talrira.core.App;

import java.io.File;
import java.util.List;

public interface Pdf extends Item {

    interface Overview extends Pdf, Item.Overview {

        long getSize();

        String getPdfUrl();

    }

    interface Detailed extends Pdf, Item.Detailed {
        // No constraint
    }

    class Utils {

        public static Intent getIntent(String url) {
            PackageManager pm = App.get().getPackageManager();

            Uri uri = Uri.parse(url);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");

            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

            // No activity declares the PDF MIME type for this URI, so the fallback search starts.
            if (list.size() == 0) {
                // setData clears the type set above, so the retry matches handlers of the raw URI
                // alone.
                intent.setData(uri);

                list = pm.queryIntentActivities(intent, 0);

                boolean adobe = false;
                for (ResolveInfo li : list) {
                    if ("com.adobe.reader".equals(li.activityInfo.packageName)) {
                        adobe = true;
                        break;
                    }
                }

                // When that reader is among the matches the intent is pinned to its package;
                // otherwise a web viewer receives the original URL as its url query parameter,
                // escaped by Uri.Builder.
                if (adobe) {
                    intent.setPackage("com.adobe.reader");

                } else {
                    Uri google = new Uri.Builder()
                            .scheme("https")
                            .authority("docs.google.com")
                            .path("/viewer")
                            .appendQueryParameter("url", url)
                            .build();

                    intent.setData(google);
                }
            }

            // On every path the opened viewer stays out of history, may start in a separate task
            // and is cleared when the task is reset.
            intent.addFlags(0
                    | Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            return intent;
        }

        public static Intent getIntent(File file) {
            PackageManager pm = App.get().getPackageManager();

            Uri uri = Uri.fromFile(file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");

            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

            if (list.size() == 0) {
                intent.setData(uri);

                list = pm.queryIntentActivities(intent, 0);

                boolean adobe = false;
                for (ResolveInfo li : list) {
                    if ("com.adobe.reader".equals(li.activityInfo.packageName)) {
                        adobe = true;
                        break;
                    }
                }

                // Without that reader the intent keeps the untyped file URI and goes to whatever
                // handles it.
                if (adobe) {
                    intent.setPackage("com.adobe.reader");
                }
            }

            intent.addFlags(0
                    | Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            return intent;
        }

    }

}
