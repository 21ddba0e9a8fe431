package com.torvera.beaconapp.sdk.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Scanner;

public class PhoneCodeNew {
	Scanner lines;
	private int error_code = 0;
	private String output_folder = "";
	private Long startTime = (long) 0;
	private Long endTime = (long) 0;
	private ArrayList<String[]> gps_array = new ArrayList<String[]>();
	private String gps_details = "";
	private String alert_details = "";
	// Variables for event classification
	private int first_time = 1;
	private int count_acc = 0, count_dec = 0, count_turn = 0;
	private double distance = 0, distance_on_hold = 0;
	private ArrayList<Double> avg_of_selec_speed = new ArrayList<Double>(), avg_of_selec_speed_hold = new ArrayList<Double>();
	private int start_speed_for_dist = 0, end_speed_for_dist = 0;
	private double Start_Lat = 0, Start_Lng = 0, End_Lat = 0, End_Lng = 0;
	private String accel_code = "$$4", gyro_code = "$$3", gps_code = "1";

	/**
	 * Reads one comma-separated sensor log and sorts each line by its first field (accelerometer
	 * or gyroscope) or by its shape (GPS). On success it returns five entries in this order:
	 * accel_data, gyro_data, Accel_threshold_Data, the alert file path and the GPS file path. On
	 * any failure it sets error_code to 1 and returns whatever has been added so far, which at
	 * those points is an empty list. The instance fields (first_time, the counters, distance, the
	 * held values and gps_array) are never reset here, so they carry over when this is called
	 * again on the same object.
	 */
	private ArrayList<Object> read_data1(File data, String deviceId) {
		ArrayList<double[]> accel_data = new ArrayList<double[]>(),
				gyro_data = new ArrayList<double[]>();
		ArrayList<double[]> Accel_threshold_Data = new ArrayList<double[]>();
		ArrayList<Object> res = new ArrayList<Object>();
		ArrayList<Double> accelerometer_Timestamps = new ArrayList<Double>();

		ArrayList<Double> laptitudes = new ArrayList<Double>(), longitudes = new ArrayList<Double>(), gps_Timestamps = new ArrayList<Double>();
		ArrayList<Double> laptitudes_inRad = new ArrayList<Double>(), longitudes_inRad = new ArrayList<Double>();
		ArrayList<Double> azimuth_inRad = new ArrayList<Double>(),
				distance = new ArrayList<Double>();
		ArrayList<Double> speed = new ArrayList<Double>(), speed_from_distance = new ArrayList<Double>();

		ArrayList<Double> altitude_of_trip = new ArrayList<Double>();
		ArrayList<Double> acceleration = new ArrayList<Double>(),
				tm_variation = new ArrayList<Double>();

		ArrayList<Double> gps_times = new ArrayList<Double>();
		ArrayList<Double> gps_laptitudes = new ArrayList<Double>(), gps_longitudes = new ArrayList<Double>();
		ArrayList<Double> gps_azimuth = new ArrayList<Double>();
		ArrayList<Double> gps_speeds = new ArrayList<Double>();
		ArrayList<Double> gps_bandWidth = new ArrayList<Double>(),gps_altitude=new ArrayList<Double>();

		ArrayList<Double> ave_turns = new ArrayList<Double>(), turn_angle = new ArrayList<Double>();

		try {
			lines = new Scanner(data);
			double latitude = 0.0;
			double longitude = 0.0;
			boolean initialized = true;
			while (lines.hasNextLine()) {
				String line = lines.nextLine();
				// An accelerometer row is stored as timestamp, field 3, field 2, field 4. Fields 2
				// and 3 are stored in swapped order, unlike the gyroscope rows.
				if (line.split(",")[0].equals(accel_code)) {
					accelerometer_Timestamps.add(Double
							.valueOf(line.split(",")[1]));
					accel_data
							.add(new double[] {
									Double.valueOf(line.split(",")[1])
											.doubleValue(),
									Double.valueOf(line.split(",")[3])
											.doubleValue(),
									Double.valueOf(line.split(",")[2])
											.doubleValue(),
									Double.valueOf(line.split(",")[4])
											.doubleValue() });
				}
				if (line.split(",")[0].equals(gyro_code)) {
					// Gyroscope lines whose timestamp is 0 are dropped.
					if (Double.valueOf(line.split(",")[1]).doubleValue() != 0) {
						gyro_data
								.add(new double[] {
										Double.valueOf(line.split(",")[1])
												.doubleValue(),
										Double.valueOf(line.split(",")[2])
												.doubleValue(),
										Double.valueOf(line.split(",")[3])
												.doubleValue(),
										Double.valueOf(line.split(",")[4])
												.doubleValue() });
					}
				}
				// A GPS line has exactly 13 fields, with field 5 equal to gps_code. The fields
				// used are 6 = timestamp in ms, 7 = latitude, 8 = longitude, 9 = speed in m/s, 10
				// = bandwidth, 11 = azimuth in degrees and 12 = altitude. Lines with any other
				// field count are ignored, even if field 5 matches.
				if (line.split(",").length == 13
						&& (line.split(",")[5]).equals(gps_code)) {
					// GPS fixes closer than 0.8 s to the previous one are skipped
					if ((gps_Timestamps.size() < 1)
							|| !(((Double.valueOf(line.split(",")[6])
									.doubleValue() - ((Double) gps_Timestamps
									.get(gps_Timestamps.size() - 1))
									.doubleValue()) / 1000.0) < 0.8)) {

						// Speed times 3.6 gives km/h, so the threshold of 5 km/h is about 1.39
						// m/s. endTime and End_Lat/End_Lng move on every moving fix, so they end
						// up holding the last moving fix.
						if ((Double.valueOf(line.split(",")[9]).doubleValue() * 3.6) > 5) {
							if (start_speed_for_dist == 0)
								start_speed_for_dist = 1;
							end_speed_for_dist = 1;

							endTime = Long.valueOf(line.split(",")[6]);
							End_Lat = Double.valueOf(line.split(",")[7]);
							End_Lng = Double.valueOf(line.split(",")[8]);
						}
						if ((Double.valueOf(line.split(",")[9]).doubleValue() * 3.6) <= 5) {
							end_speed_for_dist = 0;
						}

						// Only the first moving fix sets startTime and the start position and
						// creates the alert file. FileWriter truncates any existing file, so each
						// run begins with only the header line.
						if (first_time == 1
								&& (Double.valueOf(line.split(",")[9])
										.doubleValue() * 3.6) > 5) {
							gps_details = this.output_folder + File.separator
									+ deviceId + "_GPS_Details.txt";
							alert_details = this.output_folder + File.separator
									+ deviceId + "_Alert_Details.txt";

							FileWriter f;
							try {
								f = new FileWriter(alert_details);
								f.write("Timestamp,Type,Value,Threshold,Flag,Severity,Lat,Lng\n");
								f.close();
							} catch (IOException e) {
								System.out
										.println("Can't write heading in alert file");
								e.printStackTrace();
								this.error_code = 1;
								return res;
							}
							this.startTime = Long.valueOf(line.split(",")[6]);
							Start_Lat = Double.valueOf(line.split(",")[7]);
							Start_Lng = Double.valueOf(line.split(",")[8]);
							first_time = 0;
						}

						if (gps_Timestamps.size() < 1
								|| !(Double.valueOf(line.split(",")[6])
										.doubleValue() == ((Double) gps_Timestamps
										.get(gps_Timestamps.size() - 1))
										.doubleValue())) {
							gps_Timestamps.add(Double.valueOf(line.split(",")[6]));
							laptitudes.add(Double.valueOf(line.split(",")[7]));
							longitudes.add(Double.valueOf(line.split(",")[8]));
							azimuth_inRad.add(Double.valueOf(Math
									.toRadians(Double.valueOf(line.split(",")[11])
											.doubleValue())));
							speed.add(Double.valueOf(line.split(",")[9]));
							laptitudes_inRad.add(Double.valueOf(Math
									.toRadians(((Double) laptitudes
											.get(laptitudes.size() - 1))
											.doubleValue())));
							longitudes_inRad.add(Double.valueOf(Math
									.toRadians(((Double) longitudes
											.get(longitudes.size() - 1))
											.doubleValue())));
							altitude_of_trip.add(Double.valueOf(line.split(",")[12]));
							// initialized is cleared when the first recorded altitude is below 30.
							// The altitude branches further down depend on this flag.
							if (altitude_of_trip.size() == 1) {
								if (((Double) altitude_of_trip.get(0))
										.doubleValue() < 30) {
									initialized = false;
								}
							}
							// A NaN is added so that speed_from_distance keeps one entry per
							// accepted fix. This also covers the first fix, when there is no
							// previous point yet.
							if ((laptitudes_inRad.size() < 2)
									|| ((Double) laptitudes
											.get(laptitudes.size() - 1))
											.isNaN()
									|| ((Double) laptitudes
											.get(laptitudes.size() - 2))
											.isNaN()) {
								speed_from_distance.add(Double.valueOf((0.0D / 0.0D)));
							} else {
								speed_from_distance.add(Double
										.valueOf(haversine(
												((Double) laptitudes
														.get(laptitudes
																.size() - 1))
														.doubleValue(),
												((Double) longitudes
														.get(longitudes
																.size() - 1))
														.doubleValue(),
												((Double) laptitudes
														.get(laptitudes
																.size() - 2))
														.doubleValue(),
												((Double) longitudes
														.get(longitudes
																.size() - 2))
														.doubleValue())
												* 1000.0D
												/ ((((Double) gps_Timestamps
														.get(gps_Timestamps
																.size() - 1))
														.doubleValue()
														- ((Double) gps_Timestamps
																.get(gps_Timestamps
																		.size() - 2))
																.doubleValue()) / 1000.0D)));
							}

							if (laptitudes_inRad.size() >= 2) {
								double dLat = laptitudes_inRad.get(laptitudes_inRad.size() - 1)
										.doubleValue()
										- laptitudes_inRad.get(laptitudes_inRad.size() - 2)
												.doubleValue();
								double dLng = longitudes_inRad.get(longitudes_inRad.size() - 1)
										.doubleValue()
										- longitudes_inRad.get(longitudes_inRad.size() - 2)
												.doubleValue();
								double a = Math.sin(dLat / 2.0D)
										* Math.sin(dLat / 2.0D)
										+ Math.cos(laptitudes_inRad
												.get(laptitudes_inRad.size() - 1))
												* Math.cos(laptitudes_inRad
														.get(laptitudes_inRad.size() - 1))
												* Math.sin(dLng / 2.0D)
												* Math.sin(dLng / 2.0D);

								// 6371000 is the Earth radius in metres, so this distance is in
								// metres.
								distance.add(Double.valueOf(6371000.0D * (2.0D * Math
										.atan2(Math.sqrt(a), Math.sqrt(1.0D - a)))));

								// Time step in seconds between this fix and the previous one. For
								// example, 1000 ms between fixes gives 1.0 s.
								tm_variation
										.add(Double.valueOf(((((Double) gps_Timestamps
												.get(gps_Timestamps.size() - 1))
												.doubleValue() - ((Double) gps_Timestamps
												.get(gps_Timestamps.size() - 2))
												.doubleValue()) / 1000.0D)));

								// Acceleration in m/s². For example, going from 10 to 12 m/s over
								// 2 s gives 1.0.
								acceleration
										.add(Double.valueOf((((Double) speed
												.get(speed.size() - 1))
												.doubleValue() - ((Double) speed
												.get(speed.size() - 2))
												.doubleValue())
												/ ((Double) tm_variation
														.get(tm_variation.size() - 1))
														.doubleValue()));

								double speed_avg = (((Double) speed
										.get(speed.size() - 1))
										.doubleValue() + ((Double) speed
										.get(speed.size() - 2))
										.doubleValue()) / 2.0D;

								// A turn sample is only taken when fixes are less than 5 s apart.
								// Because of this, ave_turns and turn_angle grow together but can
								// have fewer entries than gps_Timestamps.
								if (((((Double) gps_Timestamps.get(gps_Timestamps
										.size() - 1))
										.doubleValue() - ((Double) gps_Timestamps
										.get(gps_Timestamps.size() - 2))
										.doubleValue()) / 1000.0D) < 5.0D) {
									double angleDiff = Math.abs(azimuth_inRad
											.get(azimuth_inRad.size() - 1)
											.doubleValue()
											- azimuth_inRad
													.get(azimuth_inRad
															.size() - 2)
													.doubleValue());
									// The heading change is folded into the range 0 to 180
									// degrees. For example, headings of 350 and 10 degrees give
									// 340, which becomes 20.
									if (Math.toDegrees(angleDiff) > 180)
										angleDiff = Math
												.toRadians(360 - Math
														.toDegrees(angleDiff));
									ave_turns.add(Double.valueOf(speed_avg));
									// Turn rate in radians per second.
									turn_angle
											.add(Double.valueOf(angleDiff
													/ (((((Double) gps_Timestamps
															.get(gps_Timestamps
																	.size() - 1))
															.doubleValue() - ((Double) gps_Timestamps
															.get(gps_Timestamps
																	.size() - 2))
															.doubleValue()) / 1000.0D))));
								}
								// Distance and the altitude handling only start once a moving fix
								// has been seen. They also need both this fix and the previous one
								// to have a latitude that is not NaN.
								if ((!((Double) laptitudes.get(laptitudes.size() - 1))
										.isNaN())
										&& (!((Double) laptitudes
												.get(laptitudes.size() - 2))
												.isNaN())
										&& (start_speed_for_dist == 1)) {
									// Each of these altitude branches appends its own row and then
									// uses continue. That skips the shared row at the bottom and
									// the gps_array step, so every fix still adds exactly one row
									// to Accel_threshold_Data. On those fixes the distance code
									// below is skipped as well.
									if ((((Double) altitude_of_trip
											.get(altitude_of_trip.size() - 1))
											.doubleValue() >= 30)
											&& (initialized == false)) {
										// latitude and longitude hold the previous fix. They are
										// used as the second point in the distance sums below.
										latitude = ((Double) laptitudes
												.get(laptitudes.size() - 2))
												.doubleValue();
										longitude = ((Double) longitudes
												.get(longitudes.size() - 2))
												.doubleValue();
										Accel_threshold_Data
												.add(new double[] {
														Double.valueOf(
																((Double) gps_Timestamps
																		.get(gps_Timestamps
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) laptitudes
																		.get(laptitudes
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) longitudes
																		.get(longitudes
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) laptitudes_inRad
																		.get(laptitudes_inRad
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) longitudes_inRad
																		.get(laptitudes_inRad
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) azimuth_inRad
																		.get(azimuth_inRad
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) distance
																		.get(distance
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) speed
																		.get(speed
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) acceleration
																		.get(acceleration
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) tm_variation
																		.get(tm_variation
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) altitude_of_trip
																		.get(altitude_of_trip
																				.size() - 1))
																		.doubleValue())
																.doubleValue() });
										initialized = true;
										continue;
									} else if (((Double) altitude_of_trip
											.get(altitude_of_trip.size() - 1))
											.doubleValue() >= 30
											&& (initialized == true)) {
										Accel_threshold_Data
												.add(new double[] {
														Double.valueOf(
																((Double) gps_Timestamps
																		.get(gps_Timestamps
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) laptitudes
																		.get(laptitudes
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) longitudes
																		.get(longitudes
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) laptitudes_inRad
																		.get(laptitudes_inRad
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) longitudes_inRad
																		.get(laptitudes_inRad
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) azimuth_inRad
																		.get(azimuth_inRad
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) distance
																		.get(distance
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) speed
																		.get(speed
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) acceleration
																		.get(acceleration
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) tm_variation
																		.get(tm_variation
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) altitude_of_trip
																		.get(altitude_of_trip
																				.size() - 1))
																		.doubleValue())
																.doubleValue() });
										continue;
									}
									// A fix below altitude 30 while initialized is true only
									// clears the flag. It takes no reference point, so the check
									// below sees the values left from earlier fixes.
									if ((((Double) altitude_of_trip
											.get(altitude_of_trip.size() - 1))
											.doubleValue() < 30)
											&& (initialized == true))
										initialized = false;
									else if ((((Double) altitude_of_trip
											.get(altitude_of_trip.size() - 1))
											.doubleValue() < 30)
											&& (initialized == false)) {
										latitude = ((Double) laptitudes
												.get(laptitudes.size() - 2))
												.doubleValue();
										longitude = ((Double) longitudes
												.get(longitudes.size() - 2))
												.doubleValue();
									}
									// Until a reference point has been taken, latitude and
									// longitude are still 0. In that case the row is added and
									// distance is not accumulated.
									if ((latitude == 0.0D)
											|| (longitude == 0.0D)) {
										Accel_threshold_Data
												.add(new double[] {
														Double.valueOf(
																((Double) gps_Timestamps
																		.get(gps_Timestamps
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) laptitudes
																		.get(laptitudes
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) longitudes
																		.get(longitudes
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) laptitudes_inRad
																		.get(laptitudes_inRad
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) longitudes_inRad
																		.get(laptitudes_inRad
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) azimuth_inRad
																		.get(azimuth_inRad
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) distance
																		.get(distance
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) speed
																		.get(speed
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) acceleration
																		.get(acceleration
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) tm_variation
																		.get(tm_variation
																				.size() - 1))
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																((Double) altitude_of_trip
																		.get(altitude_of_trip
																				.size() - 1))
																		.doubleValue())
																.doubleValue() });
										continue;
									}
									// While moving, any held distance and held speeds are
									// committed first, then this step is added. While stopped, the
									// step goes into distance_on_hold instead. Because of this, a
									// stationary stretch at the end of the log is never counted
									// unless movement resumes.
									if (end_speed_for_dist == 1) {
										this.distance += distance_on_hold;
										for (double spd_val : avg_of_selec_speed_hold) {
											avg_of_selec_speed
													.add(spd_val);
										}
										distance_on_hold = 0;
										avg_of_selec_speed_hold = new ArrayList<Double>();
										this.distance += haversine(
												((Double) laptitudes
														.get(laptitudes
																.size() - 1))
														.doubleValue(),
												((Double) longitudes
														.get(longitudes
																.size() - 1))
														.doubleValue(),
												latitude, longitude);
										// Speeds are stored in km/h.
										avg_of_selec_speed
												.add(((Double) speed
														.get(speed.size() - 1))
														.doubleValue() * 3.6);
									} else if (end_speed_for_dist == 0) {
										distance_on_hold += haversine(
												((Double) laptitudes
														.get(laptitudes
																.size() - 1))
														.doubleValue(),
												((Double) longitudes
														.get(longitudes
																.size() - 1))
														.doubleValue(),
												latitude, longitude);
										avg_of_selec_speed_hold
												.add(((Double) speed
														.get(speed.size() - 1))
														.doubleValue() * 3.6);
									}
								}
							} else {
								// NaN placeholders for the first fix keep distance, acceleration
								// and tm_variation the same length as gps_Timestamps. The rows
								// built from the last entries depend on that.
								distance.add(Double.valueOf((0.0D / 0.0D)));
								acceleration.add(Double.valueOf((0.0D / 0.0D)));
								tm_variation.add(Double.valueOf((0.0D / 0.0D)));
							}
							// Each row in Accel_threshold_Data has 11 values in this order:
							// timestamp, lat, lng, lat rad, lng rad, azimuth rad, distance, speed,
							// acceleration, dt, altitude.
							Accel_threshold_Data
									.add(new double[] {
											Double.valueOf(
													((Double) gps_Timestamps
															.get(gps_Timestamps
																	.size() - 1))
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													((Double) laptitudes
															.get(laptitudes
																	.size() - 1))
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													((Double) longitudes
															.get(longitudes
																	.size() - 1))
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													((Double) laptitudes_inRad
															.get(laptitudes_inRad
																	.size() - 1))
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													((Double) longitudes_inRad
															.get(laptitudes_inRad
																	.size() - 1))
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													((Double) azimuth_inRad
															.get(azimuth_inRad
																	.size() - 1))
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													((Double) distance
															.get(distance
																	.size() - 1))
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													((Double) speed
															.get(speed
																	.size() - 1))
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													((Double) acceleration
															.get(acceleration
																	.size() - 1))
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													((Double) tm_variation
															.get(tm_variation
																	.size() - 1))
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													((Double) altitude_of_trip
															.get(altitude_of_trip
																	.size() - 1))
															.doubleValue())
													.doubleValue() });

							// The first fix always goes to gps_array. Later fixes go in only when
							// the gap, truncated to whole seconds, is at least 1. For example, 1.9
							// s gives 1 and is kept, while 0.9 s gives 0 and is dropped.
							if (gps_Timestamps.size() < 2) {
								// Gps
								gps_times.add((Double) gps_Timestamps
										.get(gps_Timestamps.size() - 1));
								gps_laptitudes.add(Double.valueOf(line.split(",")[7]));
								gps_longitudes.add(Double.valueOf(line.split(",")[8]));
								gps_azimuth.add(Double.valueOf(line.split(",")[11]));
								gps_speeds.add(Double.valueOf(line.split(",")[9]));
								gps_bandWidth.add(Double.valueOf(line.split(",")[10]));
								gps_altitude.add(Double.valueOf(line.split(",")[12]));
								// BigDecimal.toPlainString writes the millisecond timestamp
								// without exponent notation, for example 1600000000000 rather than
								// 1.6E12. The speed is written in km/h.
								gps_array.add(new String[] {
										BigDecimal.valueOf(
												gps_times
														.get(gps_times
																.size() - 1)
														.doubleValue())
												.toPlainString(),
										String.valueOf(gps_laptitudes
												.get(gps_laptitudes.size() - 1)),
										String.valueOf(gps_longitudes
												.get(gps_longitudes.size() - 1)),
										String.valueOf(gps_speeds
												.get(gps_speeds.size() - 1)
												.doubleValue() * 3.6),
										String.valueOf(gps_azimuth
												.get(gps_azimuth.size() - 1)),
										String.valueOf(gps_bandWidth
												.get(gps_bandWidth.size() - 1)),
										String.valueOf(gps_altitude.get(gps_altitude
												.size() - 1)) });
							} else if (gps_Timestamps.size() >= 2) {
								// Gps
								if ((int) ((((Double) gps_Timestamps
										.get(gps_Timestamps.size() - 1))
										.doubleValue() - ((Double) gps_Timestamps
										.get(gps_Timestamps.size() - 2))
										.doubleValue()) / 1000.0) >= 1) {
									gps_times.add((Double) gps_Timestamps
											.get(gps_Timestamps.size() - 1));
									gps_laptitudes.add(Double.valueOf(line.split(",")[7]));
									gps_longitudes.add(Double.valueOf(line.split(",")[8]));
									gps_azimuth.add(Double.valueOf(line.split(",")[11]));
									gps_speeds.add(Double.valueOf(line.split(",")[9]));
									gps_bandWidth.add(Double.valueOf(line.split(",")[10]));
									gps_altitude.add(Double.valueOf(line.split(",")[12]));
									gps_array.add(new String[] {
											BigDecimal.valueOf(
													gps_times
															.get(gps_times
																	.size() - 1)
															.doubleValue())
													.toPlainString(),
											String.valueOf(gps_laptitudes
													.get(gps_laptitudes
															.size() - 1)),
											String.valueOf(gps_longitudes
													.get(gps_longitudes.size() - 1)),
											String.valueOf(gps_speeds
													.get(gps_speeds.size() - 1)
													.doubleValue() * 3.6),
											String.valueOf(gps_azimuth
													.get(gps_azimuth.size() - 1)),
											String.valueOf(gps_bandWidth
													.get(gps_bandWidth.size() - 1)),
											String.valueOf(gps_altitude
													.get(gps_altitude.size() - 1)) });
								}
							}
						}
					}
				}
			}
			// If there are no turn samples but accelerometer data exists, each counter goes up by
			// one for every whole minute the accelerometer timestamps span. For example, a span of
			// 150000 ms adds 2 to each.
			if (ave_turns.size() == 0 && accelerometer_Timestamps.size() != 0) {

				this.count_turn += (int) (((Double) accelerometer_Timestamps
						.get(accelerometer_Timestamps.size() - 1) - (Double) accelerometer_Timestamps
						.get(0)) / 60000.0);
				this.count_acc += (int) (((Double) accelerometer_Timestamps
						.get(accelerometer_Timestamps.size() - 1) - (Double) accelerometer_Timestamps
						.get(0)) / 60000.0);
				this.count_dec += (int) (((Double) accelerometer_Timestamps
						.get(accelerometer_Timestamps.size() - 1) - (Double) accelerometer_Timestamps
						.get(0)) / 60000.0);
			}

			// If no moving fix was ever seen, startTime falls back to the first accelerometer
			// timestamp, or 0 if there is none. The alert file header is still written, so its
			// path is always set on success.
			if (first_time == 1) {
				if (accelerometer_Timestamps.size() != 0) {
					this.startTime = ((Double) accelerometer_Timestamps.get(0)).longValue();
				} else {
					this.startTime = (long) 0;
				}
				Start_Lat = 0;
				Start_Lng = 0;

				gps_details = this.output_folder + File.separator + deviceId
						+ "_GPS_Details.txt";
				alert_details = this.output_folder + File.separator + deviceId
						+ "_Alert_Details.txt";

				FileWriter f;
				try {
					f = new FileWriter(alert_details);
					f.write("Timestamp,Type,Value,Threshold,Flag,Severity,Lat,Lng\n");
					f.close();
				} catch (IOException e) {
					System.out.println("Can't write heading in alert file");
					e.printStackTrace();
					this.error_code = 1;
					lines.close();
					return res;
				}
				first_time = 0;
			}
			// With no accepted GPS fix, endTime falls back to the last accelerometer timestamp.
			// The end position is reset only when there is no accelerometer data either.
			if (gps_Timestamps.size() == 0) {
				if (accelerometer_Timestamps.size() != 0) {
					this.endTime = ((Double) accelerometer_Timestamps
							.get(accelerometer_Timestamps.size() - 1)).longValue();
				} else {
					this.endTime = (long) 0;
					End_Lat = 0;
					End_Lng = 0;
				}
			}

			boolean acceleration_flag = false, decceleration_flag = false, turn_flag = false;

			// An event is counted when two consecutive samples are both above 0.7, or both below
			// -0.7. It is counted only once until a sample falls back inside the band. Comparisons
			// with NaN are false, so the NaN entry for the first fix never starts an event. A
			// value of exactly ±0.7 neither starts an event nor ends one.
			for (int i = 0; i < acceleration.size() - 1; ++i) {
				double current = ((Double) acceleration.get(i)).doubleValue();
				double next = ((Double) acceleration.get(i + 1)).doubleValue();
				if ((current > 0.7) && (next > 0.7)
						&& (acceleration_flag == false)) {
					this.count_acc += 1;
					acceleration_flag = true;
					decceleration_flag = false;
				} else if ((current < -0.7) && (next < -0.7)
						&& (decceleration_flag == false)) {
					this.count_dec += 1;
					acceleration_flag = false;
					decceleration_flag = true;
				} else if (((current < 0.7) && (current > -0.7))
						|| ((next < 0.7) && (next > -0.7))) {
					// back inside the neutral band: the running event ends
					acceleration_flag = false;
					decceleration_flag = false;
				}
			}

			// A turn is counted when the turn rate is above 10 degrees per second and the average
			// speed is above 3 m/s. It is counted only once until either value drops below its
			// limit.
			for (int g = 0; g < ave_turns.size(); ++g) {
				if (((Math.toDegrees(((Double) turn_angle.get(g)).doubleValue()) > 10))
						&& (((Double) ave_turns.get(g)).doubleValue() > 3)
						&& (turn_flag == false)) {
					this.count_turn += 1;
					turn_flag = true;
				} else if ((((Math.toDegrees(((Double) turn_angle.get(g)).doubleValue()) < 10)) || (((Double) ave_turns
						.get(g)).doubleValue() < 3))
						&& (turn_flag == true)) {
					turn_flag = false;
				}

			}

			lines.close();
			res.add(accel_data);
			res.add(gyro_data);
			res.add(Accel_threshold_Data);
			res.add(this.alert_details);
			res.add(this.gps_details);
			System.out.println("!!!!!" + gps_array.size());

		} catch (FileNotFoundException e) {
			System.out
					.println("File not found error occurred. Can't read input file");
			e.printStackTrace();
			this.error_code = 1;
			if (lines != null) {
				lines.close();
			}
			return res;
		} catch (Exception e) {
			System.out.println("An error occurred. Can't read input file");
			e.printStackTrace();
			this.error_code = 1;
			if (lines != null) {
				lines.close();
			}
			return res;
		}
		return res;
	}

}
