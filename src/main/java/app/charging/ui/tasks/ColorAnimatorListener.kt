package app.charging.ui.tasks

import app.battery.status.listener.GradientUpdateListener

/** The charging screen's name for the dashboard's gradient animation. */
typealias ColorAnimatorListener = GradientUpdateListener
