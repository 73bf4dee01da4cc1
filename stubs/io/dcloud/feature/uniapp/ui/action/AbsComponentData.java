// Stand-in for the uni-app runtime (host program, not rebuilt): a component's page data.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
