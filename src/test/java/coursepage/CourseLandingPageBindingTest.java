package coursepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;

import com.harikrishnan.learners.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CourseLandingPageBindingTest {

    private static LayoutInflater inflater() {
        return LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
    }

    @Test
    public void inflateBindsEachViewUnderItsId() throws Exception {
        CourseLandingPageBinding binding = CourseLandingPageBinding.inflate(inflater());
        ViewGroup root = binding.getRoot();
        assertSame(root, binding.refreshLayout);
        assertSame(root.findViewById(R.id.shimmer_layout_vertical), binding.shimmerLayout.getRoot());

        Set<View> bound = new HashSet<>();
        bound.add(binding.shimmerLayout.getRoot());
        for (Field field : CourseLandingPageBinding.class.getFields()) {
            Object value = field.get(binding);
            if (Modifier.isStatic(field.getModifiers()) || !(value instanceof View) || value == root) {
                continue;
            }
            View view = (View) value;
            // each field holds the view whose id, written in camelCase, is the field's name
            String id = root.getResources().getResourceEntryName(view.getId());
            assertEquals(field.getName(), camelCase(id));
            bound.add(view);
        }
        // and every view with an id in the layout is bound
        List<View> withIds = new ArrayList<>();
        collectViewsWithIds(root, withIds);
        assertEquals(86, withIds.size());
        assertTrue(bound.containsAll(withIds));
        assertEquals(withIds.size(), bound.size());
    }

    @Test
    public void bindNamesTheFirstMissingId() {
        View root = inflater().inflate(R.layout.activity_course_landing_page, null, false);
        View validity = root.findViewById(R.id.txt_validity);
        ((ViewGroup) validity.getParent()).removeView(validity);

        NullPointerException e = assertThrows(NullPointerException.class, () -> CourseLandingPageBinding.bind(root));
        assertEquals("Missing required view with ID: com.harikrishnan.learners:id/txt_validity", e.getMessage());
    }

    private static String camelCase(String id) {
        StringBuilder name = new StringBuilder();
        for (String part : id.split("_")) {
            name.append(name.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return name.toString();
    }

    private static void collectViewsWithIds(View view, List<View> out) {
        if (view.getId() != View.NO_ID) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectViewsWithIds(group.getChildAt(i), out);
            }
        }
    }
}
