package io.dcloud.feature.uniapp.ui.action;

/** Stand-in for the uni-app runtime, a host that no registry serves: only what BaVideo calls. */
public class AbsComponentData {
}
