/*
 * Estimates a position and its velocity from noisy position readings, using a constant-velocity
 * model in which unknown acceleration is the process noise. The state is the pair x_abs_, x_vel_
 * with a symmetric 2x2 covariance kept in three fields. Each update call first projects state and
 * covariance forward by dt, then blends in the measurement through two gains. reset must run after
 * the acceleration variance is set, because it seeds the velocity variance from it.
 */
package com.norretro.ttlivetrack24v2;

/**
 * A Kalman filter that just responds to the location of the object
 *
 */

public class KalmanFilter {
    public KalmanFilter() {
        setAccelerationVariance(1.f);
        reset();
    }

    public KalmanFilter(double accelerationVariance) {
        setAccelerationVariance(accelerationVariance);
        reset();
    }

    //------------------------------------------------------------------------------
    // ..:: Methods ::..
    //------------------------------------------------------------------------------

    public void reset() {
        reset(0, 0);
    }

    public void reset(double abs) {
        reset(abs, 0);
    }

    public void reset(double abs, double vel) {
        x_abs_= abs; x_vel_ = vel;
        // A position variance of 1e10 makes the first gain almost 1, so the first measurement
        // nearly replaces the start value: with var 25, alpha = 1e10/(1e10+25), about
        // 0.9999999975.
        p_abs_abs_=1e10; p_abs_vel_=0; p_vel_vel_=var_accel_;
    }

    /**
     * Only later predictions and resets read the new value; the velocity variance already seeded
     * by reset keeps its old value.
     */
    public void setAccelerationVariance(double accelVar ) {
        var_accel_ = accelVar;
    }

    public void update(double z /* measurement */,
                       double var /* varizance of measurement*/,
                       double dt) {
        double p_pred;
        double x_vel_pred,x_abs_pred,p_abs_abs_pred,p_abs_vel_pred,p_vel_vel_pred;
        //
        // Predict State Vector
        //
        // x_pred = A x
        //      |1 dt | |-|
        //      |0 1 |  |-|
        //
        double abs = x_abs_;
        double vel = x_vel_;
        x_abs_pred = (abs) + (vel* dt);
        x_vel_pred = vel;
        x_abs_= x_abs_pred;
        x_vel_ = x_vel_pred;
        //
        // Predict Covariance Matrix
        //
        // P = A P A^t + G Q G^t
        //
        p_abs_abs_pred = p_abs_abs_ + 2*dt*p_abs_vel_ + dt*dt*p_vel_vel_ + var_accel_*dt*dt*dt*dt/4;
        p_abs_vel_pred = p_abs_vel_ + dt*p_vel_vel_ + var_accel_*dt*dt*dt/2;
        p_vel_vel_pred = p_vel_vel_ + var_accel_*dt*dt;
        p_abs_abs_=p_abs_abs_pred; p_abs_vel_=p_abs_vel_pred; p_vel_vel_=p_vel_vel_pred;
        //
        // Update State Vector Estimation
        //
        double alpha, beta, dx=z-x_abs_pred;
        //--------------------------------------------------------
        p_pred = p_abs_abs_pred+var;// writting var instead of Rn, Rn = 1x1 matrix
        // Each gain is a predicted covariance divided by the predicted position variance plus the
        // measurement variance; with a positive var, alpha stays below 1.
        alpha = p_abs_abs_pred*(1./p_pred);
        beta = p_abs_vel_pred*(1./p_pred);
        x_abs_= x_abs_pred + alpha*dx;
        x_vel_= x_vel_pred + beta*dx;
        //
        // Update Covariance Matrix
        //
        // L  = [1-alpha 0]
        //      [-beta 1]
        p_vel_vel_=p_vel_vel_pred - beta*p_abs_vel_pred;
        p_abs_vel_=p_abs_vel_pred - p_abs_vel_pred*alpha;
        p_abs_abs_=p_abs_abs_pred - alpha*p_abs_abs_pred;
    }

    //------------------------------------------------------------------------------
    // ..:: Simple inline methods for getting at internal state ::..
    //------------------------------------------------------------------------------

    public double getXAbs() { return x_abs_; };

    public double getXVel() { return x_vel_; };

    public double getCovAbsAbs() { return p_abs_abs_;};
    public double getCovAbsVel() { return p_abs_vel_;};
    public double getCovVelVel() { return p_vel_vel_;};

    //------------------------------------------------------------------------------
    // ..:: Members ::..
    //------------------------------------------------------------------------------

    private double x_abs_;
    private double x_vel_;
    private double p_abs_abs_;
    private double p_abs_vel_;
    private double p_vel_vel_;
    private double var_accel_;
};
