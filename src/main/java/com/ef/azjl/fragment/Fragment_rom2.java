/*
 * Shows a loaded project in two tabs, "基本信息" and "更多功能", putting a Fragment_rom_info or a
 * Fragment_more into R.id.layout2 through this fragment's own FragmentManager. The child fragments
 * are kept in a list so each tab reuses its instance, and the second is created only the first
 * time its tab is chosen. It also shows the hosting MainActivity's menu on creation and start and
 * hides it on stop.
 */
package com.ef.azjl.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ef.azjl.R;
import com.ef.azjl.activity.MainActivity;

import java.util.ArrayList;

public class Fragment_rom2 extends Fragment implements TabLayout.OnTabSelectedListener {
    private TabLayout tabLayout;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    /**
     * Index 0 holds the info fragment; index 1 holds the more fragment once its tab has been
     * chosen.
     */
    private ArrayList<Fragment> fragment;
    public Fragment_rom2() {

    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rom2, container, false);
        tabLayout = (TabLayout) v.findViewById(R.id.tab_layout);
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText("基本信息");
        // The listener is set only afterwards, so selecting this first tab fires no onTabSelected;
        // the info fragment is put in explicitly below.
        tabLayout.addTab(tab, true);
        tab = tabLayout.newTab();
        tab.setText("更多功能");
        tabLayout.addTab(tab);
        tabLayout.setOnTabSelectedListener(this);

        fragment = new ArrayList<>();
        fragment.add(new Fragment_rom_info());
        // The hosting activity shows its menu while this fragment is displayed: onStop hides it,
        // and onStart shows it again.
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.layout2,fragment.get(0));
        fragmentTransaction.commit();
        ((MainActivity)getActivity()).showMenu();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity)getActivity()).showMenu();
    }

    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity)getActivity()).hideMenu();
    }
    
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if(tab.getPosition()==0){
            fragmentManager.beginTransaction().replace(R.id.layout2,fragment.get(0)).commit();
        }else {
            // A size of 1 means the second fragment has not been made yet; later selections reuse
            // the same instance.
            if(fragment.size()==1){
                fragment.add(new Fragment_more());
            }
            fragmentManager.beginTransaction().replace(R.id.layout2,fragment.get(1)).commit();
        }
    }
    
    /**
     * Leaving or reselecting a tab does nothing, so the current fragment stays in place.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        
    }
    
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        
    }
}
