// Stand-in for the Flutter embedding, which no registry serves: the members that the app uses.
package io.flutter.embedding.engine;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /**
     * A plain list: adding a plugin attaches nothing, unlike Flutter's registry.
     */
    public List<FlutterPlugin> getPlugins() {
        return plugins;
    }
}
