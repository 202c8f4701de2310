package com.belvidex.gaiasportcenter.navigationdrawer;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvidex.gaiasportcenter.R;
import com.belvidex.gaiasportcenter.extraservices.VirtualGymPTInfoActivity;
import com.belvidex.gaiasportcenter.foodplan.VirtualGymShoppingList;
import com.belvidex.gaiasportcenter.trainningplan.VirtualGymAddExerciseFragment;

/**
 * The main screen: a toolbar, whose menu opens the screens, above the screen shown. Each screen
 * opened goes on the back stack, hiding the one before it.
 */
public class MainActivity extends FragmentActivity {

    private Toolbar toolbar;
    private View.OnClickListener goBackListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.main_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Fragment fragment;
                if (item.getItemId() == R.id.menu_periods) {
                    fragment = new VirtualGymPTInfoActivity();
                } else if (item.getItemId() == R.id.menu_shopping_list) {
                    fragment = new VirtualGymShoppingList();
                } else {
                    fragment = new VirtualGymAddExerciseFragment();
                }
                changeFragment(item.getTitle().toString(), true, fragment);
                return true;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackListener.onClick(v);
            }
        });
        setGoBackButton(null);
    }

    public String getSafeString(int id) {
        try {
            return getString(id);
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /**
     * Shows fragment under title. clearBackStack closes every screen open before, as the menu
     * does; otherwise the screen shown stays below on the back stack.
     */
    public void changeFragment(String title, boolean clearBackStack, Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (clearBackStack) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        Fragment current = fragmentManager.findFragmentById(R.id.content_frame);
        String previousTitle = toolbar.getTitle().toString();
        setGoBackButton(null);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_revert);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (current != null) {
            transaction.hide(current);
        }
        transaction.add(R.id.content_frame, fragment).addToBackStack(previousTitle).commit();
    }

    /**
     * Closes the screen on top and shows the one below under title, or under its own title when
     * title is null. data, when not null, goes to that screen if it is a Receiver.
     */
    public void closeCurrentFragment(String data, String title) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (count == 0) {
            return;
        }
        String previousTitle = fragmentManager.getBackStackEntryAt(count - 1).getName();
        setGoBackButton(null);
        fragmentManager.popBackStackImmediate();
        toolbar.setTitle(title != null ? title : previousTitle);
        if (count == 1) {
            toolbar.setNavigationIcon(null);
        }
        Fragment shown = fragmentManager.findFragmentById(R.id.content_frame);
        if (data != null && shown instanceof Receiver) {
            ((Receiver) shown).receiveData(data);
        }
    }

    /**
     * What the back arrow does until the next screen opens or closes; null closes the screen.
     */
    public void setGoBackButton(View.OnClickListener listener) {
        goBackListener = listener != null ? listener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentFragment(null, null);
            }
        };
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            goBackListener.onClick(toolbar);
        } else {
            super.onBackPressed();
        }
    }
}
