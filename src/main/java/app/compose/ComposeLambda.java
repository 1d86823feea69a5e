/*
 * Each constructor fixes the mode. target holds either the collection to insert or the Callable3
 * content, and index is either the insertion position or a value passed on to ContentLambda.
 */
package app.compose;

import android.content.Context;

import androidx.compose.ui.platform.ComposeView;

import composables.ContentLambda;
import composition.ComposableLambdas;
import functions.Callable1;
import functions.Callable3;
import jvmsupport.LambdaBase;
import runtime.KotlinSupport;
import unit.UnitValue;
import widgets.ComposeHostLayout;

import java.util.Collection;
import java.util.List;

// mode 0 inserts the collection into the list at index; mode 1 hosts compose content in the given layout
public final class ComposeLambda extends LambdaBase implements Callable1 {
    public final int mode;
    public final int index;
    public final Object target;

    public ComposeLambda(int idx, Collection collection) {
        super(1);
        this.mode = 0;
        this.index = idx;
        this.target = collection;
    }

    @Override
    public final Object invoke(final Object obj) {
        switch (this.mode) {
            case 0:
                // Returns addAll's boolean; an index below 0 or above the list size throws
                // IndexOutOfBoundsException, as the List contract requires.
                return ((List) obj).addAll(this.index, (Collection) this.target);
            default:
                ComposeHostLayout view = (ComposeHostLayout) obj;
                KotlinSupport.checkParameter("", view);
                Context context = view.getContext();
                KotlinSupport.checkExpression("getContext(...)", context);
                ComposeView composeView = new ComposeView(context);
                // Old children are removed first, so after each call the host holds exactly one
                // ComposeView.
                view.removeAllViews();
                view.addView(composeView);
                // The content callable, the host view and the index are passed into a
                // ContentLambda, which becomes the composition body.
                composeView.setContent(ComposableLambdas.create(new ContentLambda((Callable3) this.target, view, this.index, 15), true, 372939511));
                return UnitValue.INSTANCE;
        }
    }

    public ComposeLambda(Callable3 content, int idx) {
        super(1);
        this.mode = 1;
        this.target = content;
        this.index = idx;
    }
}
