package fr.talrira;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a sandbox of its own, as a fresh process would: the app keeps its state in
 * process-wide singletons that its Application starts once.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName())
                // ART lets EventBus call the public onEvent methods of private and anonymous
                // subscriber classes, the JVM only those of public classes: Robolectric makes the
                // classes it instruments public.
                .addInstrumentedPackage("fr.talrira.core.GooglePlayServicesTracker")
                .addInstrumentedPackage("fr.talrira.core.video.Thumbnails$")
                .addInstrumentedPackage("fr.talrira.ui.activities.PicturesActivity$")
                .addInstrumentedPackage("fr.talrira.ui.fragments.PointOfInterestFragment$")
                .addInstrumentedPackage("fr.talrira.ui.fragments.RouteMapFragment$")
                .addInstrumentedPackage("fr.talrira.ui.views.SheetView$")
                .addInstrumentedPackage("fr.talrira.ui.views.helpers.CommentView$")
                .addInstrumentedPackage("fr.talrira.ui.widgets.MapViewV2$")
                .build();
    }
}
