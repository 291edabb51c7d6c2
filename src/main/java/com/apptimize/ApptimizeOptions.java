package com.apptimize;

// handed to ExperimentController, which only holds it
public class ApptimizeOptions {
}
