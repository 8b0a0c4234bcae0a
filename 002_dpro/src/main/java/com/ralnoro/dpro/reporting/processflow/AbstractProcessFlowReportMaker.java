package com.ralnoro.dpro.reporting.processflow;

import com.ralnoro.dpro.reporting.AbstractReportMaker;

/**
 * The base class for Process Flow report maker implementations
 *
 */
abstract class AbstractProcessFlowReportMaker extends AbstractReportMaker {

}
