/*
 * Stands in for the host platform's time service; the plug-in only carries it along.
 */
package kd.bos.service;

public interface ITimeService {
}
