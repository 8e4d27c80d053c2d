package cn.velravia.app.frame.delegate;

import android.view.View;

import java.util.HashMap;

// element view list
public class CRMapList extends HashMap<String, View> {
}
