// Stand-in for the uni-app runtime (host program, not rebuilt): a component's parent container.
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
