/*
 * Stands in for the host platform's time service implementation.
 */
package kd.bos.service;

public class TimeService implements ITimeService {
}
