# MusiMenu live audio analyzer (Windows PowerShell 5.1), started by LiveAudioAnalyzer.
# Captures the default output device in loopback through NAudio.dll (next to this script) and prints one JSON object
# a line, about 30 times a second: active, level (0..1), kick, clap, bass, all, combined (hit strengths
# 0..1, only in the frame the hit is detected, 0 otherwise) and spectrum (16 log-spaced bands from 30 Hz to 16 kHz,
# 0..1). Errors go to stderr, one line each.
$ErrorActionPreference = 'Stop'
[Console]::OutputEncoding = New-Object System.Text.UTF8Encoding $false

function Get-Message($record) {
    $exception = $record.Exception
    while ($null -ne $exception.InnerException) {
        $exception = $exception.InnerException
    }
    $exception.Message -replace '[\t\r\n]+', ' '
}

$naudioPath = Join-Path $PSScriptRoot 'NAudio.dll'
try {
    if (-not (Test-Path -LiteralPath $naudioPath)) {
        throw "NAudio.dll is missing from $PSScriptRoot"
    }
    # Add-Type loads its code without a folder to probe, so references to NAudio are pointed at the copy loaded here.
    Add-Type -Language CSharp -TypeDefinition @'
using System;
using System.Reflection;

namespace MusiMenuAudio
{
    public static class NAudioLoader
    {
        public static void Load(string path)
        {
            Assembly naudio = Assembly.LoadFrom(path);
            AppDomain.CurrentDomain.AssemblyResolve += (sender, args) =>
                new AssemblyName(args.Name).Name == "NAudio" ? naudio : null;
        }
    }
}
'@
    [MusiMenuAudio.NAudioLoader]::Load($naudioPath)
    Add-Type -Language CSharp -ReferencedAssemblies $naudioPath -TypeDefinition @'
using System;
using System.Globalization;
using System.Text;
using NAudio.CoreAudioApi;
using NAudio.Dsp;
using NAudio.Wave;

namespace MusiMenuAudio
{
    // Flags an onset when a band's energy jumps above its running average, at most once per refractory period.
    public sealed class OnsetDetector
    {
        private readonly double threshold;
        private readonly long refractoryMs;
        private double average;
        private long lastHitMs = -100000;

        public OnsetDetector(double threshold, long refractoryMs)
        {
            this.threshold = threshold;
            this.refractoryMs = refractoryMs;
        }

        public double Ratio { get; private set; }

        // Returns the hit strength (0.3..1) in the frame an onset is detected, else 0.
        public double Update(double energy, long nowMs, bool allowed)
        {
            Ratio = energy / (average + 1e-9);
            average = average * 0.94 + energy * 0.06;
            if (!allowed || Ratio < threshold || nowMs - lastHitMs < refractoryMs) return 0;
            lastHitMs = nowMs;
            return Math.Min(1.0, 0.3 + 0.7 * (Ratio - threshold) / threshold);
        }
    }

    public sealed class Analyzer
    {
        private const int Size = 2048, Log2Size = 11, Bands = 16;
        private const double RangeDb = 45;

        private readonly object sync = new object();
        private readonly float[] ring = new float[Size];
        private readonly float[] window = new float[Size];
        private readonly Complex[] fft = new Complex[Size];
        private readonly double[] magnitudes = new double[Size / 2];
        private readonly double[] previous = new double[Size / 2];
        private readonly double[] spectrum = new double[Bands];
        private readonly OnsetDetector kick = new OnsetDetector(1.6, 120);
        private readonly OnsetDetector clap = new OnsetDetector(1.7, 120);
        private readonly OnsetDetector broadband = new OnsetDetector(double.MaxValue, 0); // only its Ratio is used
        private readonly OnsetDetector bass = new OnsetDetector(1.4, 150);
        private readonly OnsetDetector all = new OnsetDetector(1.6, 100);
        private WasapiLoopbackCapture capture;
        private string error;
        private int ringPos, channels, bytesPerSample, frameBytes;
        private bool isFloat;
        private long lastDataMs;
        private double binHz, level, peakDb = -40;

        public Analyzer()
        {
            for (int i = 0; i < Size; i++) window[i] = (float)(0.5 - 0.5 * Math.Cos(2 * Math.PI * i / (Size - 1)));
        }

        public bool Running { get { return capture != null; } }

        public void Start()
        {
            Stop();
            MMDevice device = new MMDeviceEnumerator().GetDefaultAudioEndpoint(DataFlow.Render, Role.Multimedia);
            WasapiLoopbackCapture next = new WasapiLoopbackCapture(device);
            WaveFormat format = next.WaveFormat;
            int bits = format.BitsPerSample;
            if (bits != 16 && bits != 24 && bits != 32)
            {
                next.Dispose();
                throw new NotSupportedException("Unsupported output format: " + format);
            }
            channels = format.Channels;
            bytesPerSample = bits / 8;
            frameBytes = Math.Max(format.BlockAlign, channels * bytesPerSample);
            // Older NAudio versions report the mix format as Extensible; a 32-bit shared mix format is float.
            isFloat = format.Encoding == WaveFormatEncoding.IeeeFloat
                || (format.Encoding == WaveFormatEncoding.Extensible && bits == 32);
            binHz = (double)format.SampleRate / Size;
            lock (sync)
            {
                Array.Clear(ring, 0, Size);
                lastDataMs = 0;
                error = null;
            }
            next.DataAvailable += OnData;
            next.RecordingStopped += OnStopped;
            capture = next;
            next.StartRecording();
        }

        public void Stop()
        {
            if (capture == null) return;
            capture.DataAvailable -= OnData;
            capture.RecordingStopped -= OnStopped;
            try { capture.Dispose(); } catch (Exception) { }
            capture = null;
        }

        public string TakeError()
        {
            lock (sync)
            {
                string taken = error;
                error = null;
                return taken;
            }
        }

        public string NextFrame()
        {
            long now = NowMs();
            lock (sync)
            {
                // Loopback delivers nothing while the output is silent, so stale samples are dropped.
                if (now - lastDataMs > 200) Array.Clear(ring, 0, Size);
                for (int i = 0; i < Size; i++)
                {
                    fft[i].X = ring[(ringPos + i) % Size];
                    fft[i].Y = 0;
                }
            }
            double sumSquares = 0;
            for (int i = 0; i < Size; i++)
            {
                sumSquares += fft[i].X * fft[i].X;
                fft[i].X *= window[i];
            }
            FastFourierTransform.FFT(true, Log2Size, fft);
            // The forward FFT divides by Size and the Hann window halves amplitudes: x4 brings a full-scale sine to 1.
            double flux = 0;
            for (int k = 0; k < Size / 2; k++)
            {
                magnitudes[k] = 4 * Math.Sqrt(fft[k].X * fft[k].X + fft[k].Y * fft[k].Y);
                if (k >= 1 && k <= Bin(16000)) flux += Math.Max(0, magnitudes[k] - previous[k]);
                previous[k] = magnitudes[k];
            }

            double rms = Math.Sqrt(sumSquares / Size);
            bool active = rms > 0.002;
            double target = Clamp((20 * Math.Log10(rms + 1e-9) + 50) / 44); // -50 dBFS -> 0, -6 dBFS -> 1
            level += (target - level) * (target > level ? 0.5 : 0.12);

            double kickHit = kick.Update(Energy(40, 120), now, active);
            broadband.Update(Energy(250, 12000), now, false);
            double clapHit = clap.Update(Energy(1500, 5000), now, active && broadband.Ratio > 1.25);
            double bassHit = bass.Update(Energy(20, 250), now, active);
            double allHit = all.Update(flux, now, active);
            UpdateSpectrum();

            StringBuilder json = new StringBuilder(320);
            json.Append("{\"active\":").Append(active ? "true" : "false");
            Field(json, "level", level);
            Field(json, "kick", kickHit);
            Field(json, "clap", clapHit);
            Field(json, "bass", bassHit);
            Field(json, "all", allHit);
            Field(json, "combined", Math.Max(kickHit, clapHit));
            json.Append(",\"spectrum\":[");
            for (int b = 0; b < Bands; b++) json.Append(b == 0 ? "" : ",").Append(Number(spectrum[b]));
            return json.Append("]}").ToString();
        }

        // Bands are read in dB against a slowly falling peak, so quiet and loud music both fill the bars.
        private void UpdateSpectrum()
        {
            double[] db = new double[Bands];
            double loudest = -120;
            for (int b = 0; b < Bands; b++)
            {
                double lo = 30 * Math.Pow(16000.0 / 30, (double)b / Bands);
                double hi = 30 * Math.Pow(16000.0 / 30, (double)(b + 1) / Bands);
                db[b] = 10 * Math.Log10(Energy(lo, hi) + 1e-12);
                loudest = Math.Max(loudest, db[b]);
            }
            peakDb = Math.Max(Math.Max(loudest, peakDb - 0.1), -40);
            for (int b = 0; b < Bands; b++)
            {
                double target = Clamp((db[b] - peakDb + RangeDb) / RangeDb);
                spectrum[b] += (target - spectrum[b]) * (target > spectrum[b] ? 0.7 : 0.18);
            }
        }

        private double Energy(double loHz, double hiHz)
        {
            double sum = 0;
            for (int k = Bin(loHz); k <= Bin(hiHz); k++) sum += magnitudes[k] * magnitudes[k];
            return sum;
        }

        private int Bin(double hz)
        {
            return Math.Max(1, Math.Min(Size / 2 - 1, (int)(hz / binHz)));
        }

        private void OnData(object sender, WaveInEventArgs e)
        {
            lock (sync)
            {
                for (int offset = 0; offset + frameBytes <= e.BytesRecorded; offset += frameBytes)
                {
                    float mono = 0;
                    for (int c = 0; c < channels; c++) mono += ReadSample(e.Buffer, offset + c * bytesPerSample);
                    mono /= channels;
                    ring[ringPos] = float.IsNaN(mono) || float.IsInfinity(mono) ? 0 : mono;
                    ringPos = (ringPos + 1) % Size;
                }
                if (e.BytesRecorded > 0) lastDataMs = NowMs();
            }
        }

        private void OnStopped(object sender, StoppedEventArgs e)
        {
            lock (sync)
            {
                error = e.Exception != null ? e.Exception.Message : "the capture stopped";
            }
        }

        private float ReadSample(byte[] buffer, int offset)
        {
            if (isFloat) return BitConverter.ToSingle(buffer, offset);
            if (bytesPerSample == 2) return BitConverter.ToInt16(buffer, offset) / 32768f;
            if (bytesPerSample == 4) return BitConverter.ToInt32(buffer, offset) / 2147483648f;
            return ((buffer[offset] << 8) | (buffer[offset + 1] << 16) | (buffer[offset + 2] << 24)) / 2147483648f;
        }

        private static long NowMs() { return DateTime.UtcNow.Ticks / TimeSpan.TicksPerMillisecond; }

        private static double Clamp(double value) { return value < 0 ? 0 : (value > 1 ? 1 : value); }

        private static string Number(double value) { return value.ToString("0.###", CultureInfo.InvariantCulture); }

        private static void Field(StringBuilder json, string name, double value)
        {
            json.Append(",\"").Append(name).Append("\":").Append(Number(value));
        }
    }
}
'@
} catch {
    [Console]::Error.WriteLine("Unable to load NAudio: $(Get-Message $_)")
    exit 1
}

$analyzer = New-Object MusiMenuAudio.Analyzer
$clock = [System.Diagnostics.Stopwatch]::StartNew()
$nextFrameMs = 0
while ($true) {
    try {
        if (-not $analyzer.Running) {
            $analyzer.Start()
        }
        $failure = $analyzer.TakeError()
        if ($failure) {
            throw $failure
        }
        $frame = $analyzer.NextFrame()
    } catch {
        [Console]::Error.WriteLine("Audio capture failed: $(Get-Message $_)")
        $analyzer.Stop()
        Start-Sleep -Seconds 2
        continue
    }
    try {
        [Console]::Out.WriteLine($frame)
        [Console]::Out.Flush()
    } catch {
        # The game closed the pipe.
        exit 0
    }
    $nextFrameMs += 33
    $waitMs = $nextFrameMs - $clock.ElapsedMilliseconds
    if ($waitMs -gt 0) {
        Start-Sleep -Milliseconds $waitMs
    } else {
        $nextFrameMs = $clock.ElapsedMilliseconds
    }
}
