// Stand-in for the EzAdSystem ad SDK's AdEventHost (not the original code): ties popup events
// to the controller that owns them.
package com.velbevan.ezadsystem;

class AdEventHost {
	final AdController owner;

	AdEventHost(AdController controller) {
		owner = controller;
	}
}
