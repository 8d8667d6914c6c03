package com.google.android.material.internal;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.chip.ChipGroup$a;
import com.google.android.material.chip.ChipGroup$b;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class b_2<T extends e_2<T>> {

  public interface a_2 {}

  public final Map<Integer, T> a = new HashMap<>();
  public final Set<Integer> b = new HashSet<>();
  public boolean d;
  public boolean e;
  public a_2 c;

  public final boolean a(e_2<T> id) {
    int idVal = id.getId();
    if (b.contains(idVal)) {
      return false;
    }
    T firstCheckedId = a.get(c());
    if (firstCheckedId != null) {
      e(firstCheckedId, false);
    }
    boolean updated = b.add(idVal);
    if (!id.isChecked()) {
      id.setChecked(true);
    }
    return updated;
  }

  public final boolean e(e_2<T> id, boolean selectionRequired) {
    int idVal = id.getId();
    if (!b.contains(idVal)) {
      return false;
    }
    if (selectionRequired && b.size() == 1 && b.contains(idVal)) {
      id.setChecked(true);
      return false;
    }
    boolean updated = b.remove(idVal);
    if (id.isChecked()) {
      id.setChecked(false);
    }
    return updated;
  }

  public List<Integer> b(ViewGroup v) {
    Set<Integer> checkedIds = new HashSet<>(b);
    List<Integer> checked = new ArrayList<>();
    for (int i = 0; i < v.getChildCount(); i++) {
      View child = v.getChildAt(i);
      if (child instanceof e_2 && checkedIds.contains(child.getId())) {
        checked.add(child.getId());
      }
    }
    return checked;
  }

  public int c() {
    return !d || b.isEmpty() ? View.NO_ID : b.iterator().next();
  }

  public void setOnCheckedStateChangeListener(a_2 listener) {
    this.c = listener;
  }

  // Forwards the checked-state change to the owning chip group's listener
  public final void d() {
    a_2 listener = c;
    if (listener != null) {
      new HashSet<>(b);
      ChipGroup group = ((ChipGroup$a) listener).this$0;
      ChipGroup.e_2 groupListener = group.h;
      if (groupListener != null) {
        group.i.b(group);
        ChipGroup$b wrapper = (ChipGroup$b) groupListener;
        ChipGroup owner = wrapper.this$0;
        if (owner.i.d) {
          wrapper.val$a.a(group, owner.getCheckedChipId());
        }
      }
    }
  }
}
