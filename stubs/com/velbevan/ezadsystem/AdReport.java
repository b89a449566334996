// Stand-in for the EzAdSystem ad SDK's AdReport (not the original code): a report handed to
// AdController.report, carried as a queued task's userInfo.
package com.velbevan.ezadsystem;

class AdReport {
}
